package kiv.parser

import kiv.util.KivType

/** A sort declared in a signature. */
case class PreSigTyCo(symloc: SymbolAndLocation, arity: Int, comment: StringAndLocation) extends KivType with SourceLocation
