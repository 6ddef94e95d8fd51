/*
 * Throw program for the expression preop, with throwtoken's location.
 */
package kiv.parser

case class PreThrow(preop: PreExpr, throwtoken: StringAndLocation) extends PreProg
