/*
 * Wraps the list of entries that Extralemmabase reads when merging or finding the heuristic info.
 */
package kiv.lemmabase

case class Extralemmabaselist(override val extralemmabaselist: List[Extralemmabase]) extends Extralemmabase {
  override def extralemmabaselistp = true
}
