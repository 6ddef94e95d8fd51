package kiv.parser

import kiv.util.KivType

/** A list of variable declarations. */
case class PreVdl1(vdl: List[PreVdecl]) extends KivType with SourceLocation
