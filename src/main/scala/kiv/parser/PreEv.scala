/*
 * An expression tree that wraps a single formula fma and is located at loc.
 */
package kiv.parser

case class PreEv(loc: Location, fma: PreExpr) extends PreExpr
