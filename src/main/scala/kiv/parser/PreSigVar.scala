package kiv.parser

import kiv.expr.Type
import kiv.util.KivType

/** A variable declared in a signature. */
case class PreSigVar(symloc: SymbolAndLocation, typ: Type, pretype: PreType, flexiblep: Boolean, comment: StringAndLocation) extends KivType with SourceLocation
