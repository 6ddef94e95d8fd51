/*
 * Expression node wrapping the single expression fma, with no location of its own beyond fma's.
 */
package kiv.parser

case class PreNumexpr(fma: PreExpr) extends PreExpr
