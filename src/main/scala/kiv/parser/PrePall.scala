/*
 * Expression node with an explicit loc and the expression fma, located across both.
 */
package kiv.parser

case class PrePall(loc: Location, fma: PreExpr) extends PreExpr
