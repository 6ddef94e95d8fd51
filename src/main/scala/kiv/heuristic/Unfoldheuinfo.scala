package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** The procedures the unfold heuristic may call, with their entries. */
case class Unfoldheuinfo(override val unfoldentries: List[UnfoldEntry]) extends Heuinfo {
  override def unfoldheuinfop: Boolean = true
}
