package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** The rewrite arguments already used on a goal, from the current lemma base and from specifications. */
case class Lrewriteinfo(override val localused: List[Rulearg], override val specused: List[Rulearg]) extends Lheuinfo {
  override def lrewriteinfop: Boolean = true
}
