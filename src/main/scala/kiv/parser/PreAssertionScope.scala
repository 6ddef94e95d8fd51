package kiv.parser

import kiv.util.KivType

abstract class PreAssertionScope extends KivType with SourceLocation {
  /** The specification names of a specification scope (none for other scopes). */
  def specnames: List[StringAndLocation] = Nil
}
