package kiv.parser

import kiv.util.KivType

/** A renaming of sorts, operations, variables and procedures. */
case class PreMorphism(presymrenlist: List[PreSymren]) extends KivType with SourceLocation
