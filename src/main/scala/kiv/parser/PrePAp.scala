/*
 * Application of fct to args, located by the span of fct and all args.
 */
package kiv.parser

case class PrePAp(fct: PrePExpr, args: List[PrePExpr]) extends PrePExpr
