/*
 * Like PreRgbox with the extra expression run; located from loc through endloc.
 */
package kiv.parser

case class PreRgdia(loc: Location, vl: PreVl1, rely: PreExpr, guar: PreExpr, inv: PreExpr, run: PreExpr, prog: PrePExpr, fma: PreExpr, excs: PreEsl1, endloc: Location) extends PreExpr
