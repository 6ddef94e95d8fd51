/*
 * An expression tree with a location, a variable list vl and a body, shaped like PreAll.
 */
package kiv.parser

case class PreEx(loc: Location, vl: PreVl1, body: PreExpr) extends PreExpr
