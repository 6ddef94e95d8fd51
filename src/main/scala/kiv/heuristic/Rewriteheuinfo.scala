package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** The strong rewrite rules of the current lemma base and of the specifications. */
case class Rewriteheuinfo(override val localrewriterules: List[Rulearg], override val specrewriterules: List[Rulearg]) extends Heuinfo {
  override def rewriteheuinfop: Boolean = true
}
