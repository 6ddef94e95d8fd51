/*
 * Program node pairing whentoken with the program prog.
 */
package kiv.parser

case class PreWhen(whentoken: StringAndLocation, prog: PrePExpr) extends PreProg
