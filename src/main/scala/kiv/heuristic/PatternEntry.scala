package kiv.heuristic

import kiv.signature.Currentsig
import kiv.util.KivType

/**
 * An entry of the pattern heuristic: a pattern (as loaded) or an instance of one recorded for a
 * goal so that it is not applied twice.
 */
abstract class PatternEntry extends KivType {
  /** The current signature extended by the symbols the entry uses. */
  def cursig(cs: Currentsig): Currentsig
}
