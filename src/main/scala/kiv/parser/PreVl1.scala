package kiv.parser

import kiv.util.KivType

/** A variable list. */
case class PreVl1(vl: List[PreExpr]) extends KivType with SourceLocation
