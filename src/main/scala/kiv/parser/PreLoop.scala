/*
 * A program tree with loop and times tokens, the body prog and the expression cxp.
 */
package kiv.parser

case class PreLoop(looptoken: StringAndLocation, prog: PrePExpr, timestoken: StringAndLocation, cxp: PreExpr) extends PreProg
