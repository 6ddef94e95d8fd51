/*
 * An expression tree that wraps one formula fma and has no location of its own.
 */
package kiv.parser

case class PreDprime(fma: PreExpr) extends PreExpr
