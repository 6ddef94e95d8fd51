package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** Whether the predicate test and the simplifier heuristic are still to be done on a goal. */
case class Lsimpheuinfo(override val predtestflag: Boolean, override val simpheuflag: Boolean) extends Lheuinfo {
  override def lsimpheuinfop: Boolean = true
}
