/*
 * An exception handler holding a handler program and its default keyword token.
 */
package kiv.parser

case class PreDefaultHandler(prog: PrePExpr, defaulttoken: StringAndLocation) extends PreExceptionHandler
