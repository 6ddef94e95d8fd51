package kiv.parser

import kiv.util.KivType

/** A list of exception specifications. */
case class PreEsl1(excs: List[PreExceptionSpecification]) extends KivType with SourceLocation
