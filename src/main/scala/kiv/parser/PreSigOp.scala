package kiv.parser

import kiv.expr.Type
import kiv.util.KivType

/** A constant, function or predicate declared in a signature. */
case class PreSigOp(symloc: SymbolAndLocation, typ: Type, pretype: PreType, prioint: Int, comment: StringAndLocation) extends KivType with SourceLocation
