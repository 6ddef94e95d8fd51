/*
 * Return program: keyword returntoken, optional label and expression, and labeltokens.
 */
package kiv.parser

case class PreReturnProg(returntoken: StringAndLocation, optlabel: Option[StringAndLocation], optexpr: Option[PrePExpr], labeltokens: List[StringAndLocation]) extends PreProg
