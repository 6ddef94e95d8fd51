/*
 * Program node pairing the optional expression optxov with the program prog.
 */
package kiv.parser

case class PreReturnAsg(optxov: Option[PreExpr], prog: PrePExpr) extends PreProg
