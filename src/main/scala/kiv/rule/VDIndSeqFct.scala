package kiv.rule

import kiv.expr.Expr
import kiv.proof.{Goalinfo, Seq}

/** VD induction functions on sequents. */
trait VDIndSeqFct {
  self: Seq =>

  /**
   * The VD induction hypotheses of the goal: the antecedent formulas that are (conjunctions of)
   * applications of a variable (Expr.any_indhypp).
   */
  def get_vdindhyps(goalinfo: Goalinfo): List[Expr] = ant.filter(phi => kiv.util.Basicfuns.orl(phi.any_indhypp, false))
}
