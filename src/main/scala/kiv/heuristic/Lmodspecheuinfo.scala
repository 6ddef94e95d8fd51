package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** The pattern conditions already applied to a goal. */
case class Lmodspecheuinfo(override val lmodspecentries: List[PatternEntry]) extends Lheuinfo {
  override def lmodspecheuinfop: Boolean = true
}
