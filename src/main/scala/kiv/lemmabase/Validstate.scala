package kiv.lemmabase

import kiv.util.KivType

/**
 * One reason why the proof of a lemma is no longer (fully) valid. A lemma without any Validstate
 * is strongly valid.
 */
abstract class Validstate extends KivType {
  /** Only the lemmas used by the proof changed, the proof itself still fits its goal. */
  def usedchangedp: Boolean = false
  def theusedchanged: List[String] = throw kiv.util.Basicfuns.fail
}
