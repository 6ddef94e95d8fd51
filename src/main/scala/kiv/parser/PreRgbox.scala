/*
 * Expression node with vl, rely, guar, inv, prog, fma and excs, spanning loc through endloc.
 */
package kiv.parser

case class PreRgbox(loc: Location, vl: PreVl1, rely: PreExpr, guar: PreExpr, inv: PreExpr, prog: PrePExpr, fma: PreExpr, excs: PreEsl1, endloc: Location) extends PreExpr
