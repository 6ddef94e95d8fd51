/*
 * A program tree that joins two subprograms, prog1 and prog2, and keeps no tokens.
 */
package kiv.parser

case class PreComp(prog1: PrePExpr, prog2: PrePExpr) extends PreProg
