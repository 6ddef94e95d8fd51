package kiv.parser

/** A meta variable of a pattern ($phi, $vl2, ...) at its place in the text. */
case class PreMetaVar(nameloc: SymbolAndLocation) extends PreExpr
