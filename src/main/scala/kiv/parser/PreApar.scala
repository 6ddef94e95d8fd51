/*
 * A program tree that combines two subprograms, prog1 and prog2, and keeps no tokens.
 */
package kiv.parser

case class PreApar(prog1: PrePExpr, prog2: PrePExpr) extends PreProg
