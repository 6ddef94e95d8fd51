/*
 * A program tree with an optional label, action and program, plus its assertions and keyword
 * tokens.
 */
package kiv.parser

case class PreAnnotated(optlabel: Option[StringAndLocation], optaction: Option[PreExpr], assertions: PreAssertions, optprog: Option[PrePExpr], tokens: List[StringAndLocation]) extends PreProg
