/*
 * The axiom kind of lemma: axiomlemmap answers true, and it prints as "axiom".
 */
package kiv.lemmabase

case object Axiomlemma extends Lemmatype {
  override def axiomlemmap = true
  def pp_lemmatype = "axiom"
}
