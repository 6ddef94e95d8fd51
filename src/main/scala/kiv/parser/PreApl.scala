package kiv.parser

import kiv.util.KivType

/** Actual parameters of a call. */
case class PreApl(valparams: List[PrePExpr], varparams: List[PreExpr], outparams: List[PreExpr]) extends KivType with SourceLocation
