/*
 * Lemma kind for proof obligations, printed "proof obligation"; Lemmainfo0.deletable_linfop
 * refuses such lemmas.
 */
package kiv.lemmabase

case object Obligationlemma extends Lemmatype {
  override def obligationlemmap = true
  def pp_lemmatype = "proof obligation"
}
