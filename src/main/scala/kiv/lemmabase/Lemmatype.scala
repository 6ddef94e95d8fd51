package kiv.lemmabase

import kiv.util.KivType

/** How a lemma came into the base: stated by the user, an axiom, or a proof obligation. */
abstract class Lemmatype extends KivType {
  def userlemmap: Boolean = false
  def axiomlemmap: Boolean = false
  def obligationlemmap: Boolean = false
  def pp_lemmatype: String
}
