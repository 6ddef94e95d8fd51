package kiv.latex

import kiv.proof.Seq

trait LatexSequentSeq {
  self: Seq =>

  /** The sequent in LaTeX (indhyp: its antecedent holds induction hypotheses). */
  def latex_seq(indhyp: Boolean): String = ???
}
