/*
 * A program tree with while and do tokens, the condition bxp and a body.
 */
package kiv.parser

case class PreItlWhile(whiletoken: StringAndLocation, bxp: PrePExpr, dotoken: StringAndLocation, prog: PrePExpr) extends PreProg
