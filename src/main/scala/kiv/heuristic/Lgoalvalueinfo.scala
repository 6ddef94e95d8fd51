package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** A number recorded for a goal (goal value, step number). */
case class Lgoalvalueinfo(override val thegoalvalue: Int) extends Lheuinfo {
  override def lgoalvalueinfop: Boolean = true
}
