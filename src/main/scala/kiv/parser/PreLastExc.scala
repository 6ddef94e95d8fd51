/*
 * An expression tree with a location and an optional expression, optop.
 */
package kiv.parser

case class PreLastExc(loc: Location, optop: Option[PreExpr]) extends PreExpr
