/*
 * A program tree of two subprograms joined by an or token, which it keeps.
 */
package kiv.parser

case class PreItlpor(prog1: PrePExpr, ortoken: StringAndLocation, prog2: PrePExpr) extends PreProg
