/*
 * Has the same shape as PreBox: a located program, a formula fma and an exception specification
 * list.
 */
package kiv.parser

case class PreDia(loc: Location, prog: PrePExpr, fma: PreExpr, excs: PreEsl1) extends PreExpr
