package kiv.parser

import kiv.util.KivType

/** A symbol, string or number as written in the text, with its location. */
abstract class AnySymAndLocation extends KivType with SourceLocation {
  def loc: Location
}
