package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** The variables a constructor cut introduced for each variable. */
case class Lcntexinfo(override val cutvarlist: List[(Xov, List[Xov])]) extends Lheuinfo {
  override def lcntexinfop: Boolean = true
}
