package kiv.expr

import kiv.proof.Seq

/** Free variables of a sequent: those of the antecedent formulas, then of the succedent formulas. */
trait FreeSeq { self: Seq =>
  def fre(vars: List[Xov]): List[Xov] = suc.foldLeft(ant.foldLeft(vars)((acc, f) => f.fre(acc)))((acc, f) => f.fre(acc))

  def free: List[Xov] = fre(Nil).reverse
}
