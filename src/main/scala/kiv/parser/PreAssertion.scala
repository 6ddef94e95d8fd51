/*
 * The base of all assertion trees; each one carries the scope it belongs to.
 */
package kiv.parser

import kiv.util.KivType

abstract class PreAssertion extends KivType with SourceLocation {
  def scope: PreAssertionScope
}
