/*
 * Expression with the variable list vl and the program prog, spanning loc through endloc.
 */
package kiv.parser

case class PreVarprogexpr(loc: Location, vl: PreVl1, prog: PrePExpr, endloc: Location) extends PreExpr
