/*
 * An expression tree that carries only its location, like PreBlocked.
 */
package kiv.parser

case class PreLaststep(loc: Location) extends PreExpr
