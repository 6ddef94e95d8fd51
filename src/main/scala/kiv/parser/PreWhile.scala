/*
 * Program with test bxp and body prog, plus whiletoken and dotoken.
 */
package kiv.parser

case class PreWhile(whiletoken: StringAndLocation, bxp: PrePExpr, dotoken: StringAndLocation, prog: PrePExpr) extends PreProg
