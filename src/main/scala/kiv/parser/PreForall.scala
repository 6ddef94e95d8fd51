/*
 * A program tree with its keyword tokens, the variables vl, an optional with-token, the expression
 * bxp and the body prog.
 */
package kiv.parser

case class PreForall(foralltoken: StringAndLocation, vl: PreVl1, withtoken: Option[StringAndLocation], bxp: PreExpr, dotoken: StringAndLocation, prog: PrePExpr, optrgfair: Any) extends PreProg
