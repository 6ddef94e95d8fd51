package kiv.parser

import kiv.util.KivType

/** A procedure declaration: procedure, parameters and body. */
case class PreProcdecl(preproc: PreProc, fpl: PreFpl, preprog: PrePExpr, tokens: List[StringAndLocation]) extends KivType with SourceLocation
