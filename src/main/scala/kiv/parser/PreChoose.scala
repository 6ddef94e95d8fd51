/*
 * A program tree that keeps each of its keyword tokens; the with-part, and the ifnone-part
 * together with prog2, are optional.
 */
package kiv.parser

case class PreChoose(choosetoken: StringAndLocation, vl: PreVl1, withtoken: Option[StringAndLocation], bxp: PreExpr, intoken: StringAndLocation, prog1: PrePExpr, ifnonetoken: Option[StringAndLocation], prog2: Option[PrePExpr]) extends PreProg
