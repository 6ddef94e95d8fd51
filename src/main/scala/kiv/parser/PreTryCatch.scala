/*
 * Try program with prog, its handlers and the trytoken and catchtoken tokens.
 */
package kiv.parser

case class PreTryCatch(prog: PrePExpr, handlers: PreEhl1, trytoken: StringAndLocation, catchtoken: StringAndLocation) extends PreProg
