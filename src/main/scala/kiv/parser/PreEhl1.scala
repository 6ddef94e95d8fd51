package kiv.parser

import kiv.util.KivType

/** A list of exception handlers. */
case class PreEhl1(handlers: List[PreExceptionHandler]) extends KivType with SourceLocation
