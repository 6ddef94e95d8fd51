/*
 * Binary expression node combining fma1 and fma2, located by their span.
 */
package kiv.parser

case class PreUntil(fma1: PreExpr, fma2: PreExpr) extends PreExpr
