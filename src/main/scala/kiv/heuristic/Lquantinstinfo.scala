package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** The instances already used for the quantified formulas of a goal. */
case class Lquantinstinfo(override val thelquantinfo: List[(Expr, List[List[Expr]])]) extends Lheuinfo {
  override def lquantinstinfop: Boolean = true
}
