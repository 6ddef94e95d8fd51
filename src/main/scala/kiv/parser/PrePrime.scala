/*
 * Expression node wrapping fma, with no location of its own beyond fma's.
 */
package kiv.parser

case class PrePrime(fma: PreExpr) extends PreExpr
