/*
 * An expression tree that carries only its location and has no subexpressions.
 */
package kiv.parser

case class PreBlocked(loc: Location) extends PreExpr
