/*
 * A program tree with let and in tokens, the declarations vdl and the body prog.
 */
package kiv.parser

case class PreItllet(lettoken: StringAndLocation, vdl: PreVdl1, intoken: StringAndLocation, prog: PrePExpr) extends PreProg
