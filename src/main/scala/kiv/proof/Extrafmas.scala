package kiv.proof

import kiv.expr.Expr

/** Extra formulas a rule step added (e.g. the loop invariant facts of the while rules). */
case class Extrafmas(override val theextrafmas: List[Expr]) extends Proofextra {
  override def extrafmasp(): Boolean = true
}
