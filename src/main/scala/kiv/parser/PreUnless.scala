/*
 * Binary expression node over fma1 and fma2, located by their span.
 */
package kiv.parser

case class PreUnless(fma1: PreExpr, fma2: PreExpr) extends PreExpr
