/*
 * Extra lemma base for which noextralemmabasep holds; Lemmabase.default_lemmabase uses it.
 */
package kiv.lemmabase

case object Noextralemmabase extends Extralemmabase {
  override def noextralemmabasep = true
}
