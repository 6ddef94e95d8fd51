/*
 * Holds one Boolean flag for a goal as heuristic info.
 */
package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** A flag recorded for a goal. */
case class Lflaginfo(override val theflag: Boolean) extends Lheuinfo {
  /**
   * Only this predicate and theflag answer.
   */
  override def lflaginfop: Boolean = true
}
