package kiv.parser

import kiv.util.KivType

/** The theorems of a sequents file as written. */
case class PreTheoremList(lemmasKeyword: StringAndLocation, pretheoremlist: List[PreTheorem]) extends KivType with SourceLocation
