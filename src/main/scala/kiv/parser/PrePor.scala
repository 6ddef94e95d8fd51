/*
 * Program node with the subprograms prog1 and prog2 and the located token ortoken.
 */
package kiv.parser

case class PrePor(prog1: PrePExpr, ortoken: StringAndLocation, prog2: PrePExpr) extends PreProg
