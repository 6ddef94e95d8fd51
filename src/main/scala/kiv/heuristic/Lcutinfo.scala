package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** Formulas recorded for a goal (cut, forward, dropped equations, ...). */
case class Lcutinfo(override val cutfmalist: List[Expr]) extends Lheuinfo {
  override def lcutinfop: Boolean = true
}
