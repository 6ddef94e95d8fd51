/*
 * Variable declaration holding only the expression x, whereas PreVardecl also holds t.
 */
package kiv.parser

case class PreRvardecl(x: PreExpr) extends PreVdecl
