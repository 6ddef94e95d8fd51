/*
 * One match case: a pattern, its program and the case keyword token.
 */
package kiv.parser

import kiv.util.KivType

case class PreMatchCase(pattern: PreExpr, prog: PrePExpr, casetoken: StringAndLocation) extends KivType with SourceLocation
