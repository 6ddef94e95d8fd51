package kiv.parser

import kiv.util.KivType

/** The located form of an instantiation's mapping. */
case class PreMapping(presymmaplist: List[PreSymmap], presymrenlist: List[PreSymren]) extends KivType with SourceLocation
