/*
 * Lemma goal given directly by a sequent; conversion and printing pass through to it.
 */
package kiv.lemmabase

import kiv.proof.Seq

case class Seqgoal(override val goalseq: Seq) extends Lemmagoal {
  override def seqgoalp = true
  def goal_to_seq: Seq = goalseq
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = goalseq.prep(container, pos, pe)
}
