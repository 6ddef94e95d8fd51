/*
 * A program tree that pairs two labelled subprograms, with a fairness flag and a precedence.
 */
package kiv.parser

case class PreIntPar(label1: PreExpr, prog1: PrePExpr, label2: PreExpr, prog2: PrePExpr, fair: Boolean, precedence: Any) extends PreProg
