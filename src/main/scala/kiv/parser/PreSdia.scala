/*
 * Expression node with loc, the program prog, the expression fma and excs.
 */
package kiv.parser

case class PreSdia(loc: Location, prog: PrePExpr, fma: PreExpr, excs: PreEsl1) extends PreExpr
