/*
 * Expression node wrapping fma, located only by fma's span.
 */
package kiv.parser

case class PreStar(fma: PreExpr) extends PreExpr
