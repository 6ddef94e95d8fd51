package kiv.parser

import kiv.util.KivType

/** The patterns of a patterns file as written. */
case class PrePatternList(patternsKeyWord: StringAndLocation, prepatternlist: List[PrePattern]) extends KivType with SourceLocation
