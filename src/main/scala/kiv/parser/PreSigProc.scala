package kiv.parser

import kiv.util.KivType

/** A procedure declared in a signature. */
case class PreSigProc(symloc: SymbolAndLocation, preproctype: PreProcType, determp: Boolean, comment: StringAndLocation) extends KivType with SourceLocation
