/*
 * Has the same fields as PreItllet: let and in tokens, the declarations vdl and a body.
 */
package kiv.parser

case class PreLet(lettoken: StringAndLocation, vdl: PreVdl1, intoken: StringAndLocation, prog: PrePExpr) extends PreProg
