package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** The non-recursive procedures the calls heuristics may unfold, each with whether its body is atomic. */
case class Nonreccallsheuinfo(override val nonrecproclist: List[(kiv.prog.Proc, Boolean)]) extends Heuinfo {
  override def nonreccallsheuinfop: Boolean = true
}
