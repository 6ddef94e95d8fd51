package kiv.latex

import kiv.proof.Seq

object LatexSequent {
  /** The sequents one after the other (indhyp: they are goals of an induction). */
  def latex_seqlist(indhyp: Boolean, seqs: List[Seq]): String = seqs.map(_.latex_seq(indhyp)).mkString("\n\n")
}
