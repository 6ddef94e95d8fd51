/*
 * Variable declaration pairing the expression x with the PrePExpr t.
 */
package kiv.parser

case class PreVardecl(x: PreExpr, t: PrePExpr) extends PreVdecl
