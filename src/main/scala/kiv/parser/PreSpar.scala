/*
 * Program node combining prog1 and prog2, located by their joint span.
 */
package kiv.parser

case class PreSpar(prog1: PrePExpr, prog2: PrePExpr) extends PreProg
