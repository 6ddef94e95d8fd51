package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** The cut rules generated from the cut axioms. */
case class Axcutrulesheuinfo(override val axcutrulelist: List[(kiv.expr.Type, List[Cutrule])]) extends Heuinfo {
  override def axcutrulesheuinfop: Boolean = true
}
