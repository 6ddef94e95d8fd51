package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** A pattern condition that was used, for the statistics. */
case class Modspecstatisticinfo(override val modspecentry: PatternEntry) extends Lheuinfo {
  override def modspecstatisticinfop: Boolean = true
}
