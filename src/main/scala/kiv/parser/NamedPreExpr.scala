package kiv.parser

import kiv.util.KivType

/** A named invariant of a data ASM. */
case class NamedPreExpr(name: StringAndLocation, expr: PreExpr) extends KivType with SourceLocation
