/*
 * Expression node with loc and the two expressions fma1 and fma2.
 */
package kiv.parser

case class PreTlprefix(loc: Location, fma1: PreExpr, fma2: PreExpr) extends PreExpr
