package kiv.expr

import kiv.proof.Seq

/** The variables of a sequent: its free variables (see FreeSeq). */
trait VarsSeq { self: Seq =>
  def vars: List[Xov] = free
}
