/*
 * Expression node with loc and the expression fma, located across both.
 */
package kiv.parser

case class PreWnx(loc: Location, fma: PreExpr) extends PreExpr
