/*
 * An expression parse tree holding a location, a variable list vl and a body expression.
 */
package kiv.parser

case class PreAll(loc: Location, vl: PreVl1, body: PreExpr) extends PreExpr
