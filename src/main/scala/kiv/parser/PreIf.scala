/*
 * A program tree with if and then tokens, an optional else token, a condition and its branches.
 */
package kiv.parser

case class PreIf(iftoken: StringAndLocation, bxp: PrePExpr, thentoken: StringAndLocation, prog1: PrePExpr, elsetoken: Option[StringAndLocation], prog2: Option[PrePExpr]) extends PreProg
