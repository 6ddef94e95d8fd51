package kiv.parser

import kiv.util.KivType

/** The formal parameters of a procedure declaration. */
case class PreFpl(valueparams: List[PreExpr], varparams: List[PreExpr], outparams: List[PreExpr]) extends KivType with SourceLocation
