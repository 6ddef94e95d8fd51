package kiv.parser

import kiv.util.KivType

/** A formula list. */
case class PreFl1(fl: List[PreExpr]) extends KivType with SourceLocation
