package kiv.parser

import kiv.util.KivType

/** A constructor of a data sort with its selectors and optional test predicate. */
case class PreConstructorDef(constructorsym: AnySymAndLocation, preselectorlist: List[PreSelector], prioint: Int, comment: StringAndLocation, optprd: Option[SymbolAndLocation]) extends KivType with SourceLocation
