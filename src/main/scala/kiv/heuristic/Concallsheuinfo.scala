package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** The parameter sorts of the concrete calls heuristic. */
case class Concallsheuinfo(override val paramsortlist: List[kiv.expr.TyCo]) extends Heuinfo {
  override def concallsheuinfop: Boolean = true
}
