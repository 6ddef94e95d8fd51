/*
 * An expression tree that pairs the program prog with the formula fma and the exception
 * specifications excs.
 */
package kiv.parser

case class PreBox(loc: Location, prog: PrePExpr, fma: PreExpr, excs: PreEsl1) extends PreExpr
