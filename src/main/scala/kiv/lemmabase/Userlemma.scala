/*
 * Lemma type of user theorems, printed as "theorem".
 */
package kiv.lemmabase

case object Userlemma extends Lemmatype {
  override def userlemmap = true
  def pp_lemmatype = "theorem"
}
