/*
 * Program node over prog with startoken, located across both.
 */
package kiv.parser

case class PrePstar(prog: PrePExpr, startoken: StringAndLocation) extends PreProg
