/*
 * An expression parse tree that wraps a single formula fma and is located at loc.
 */
package kiv.parser

case class PreAlw(loc: Location, fma: PreExpr) extends PreExpr
