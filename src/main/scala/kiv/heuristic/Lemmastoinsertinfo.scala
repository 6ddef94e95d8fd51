package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** The lemmas the pattern heuristic may insert. */
case class Lemmastoinsertinfo(override val thelemmanames: List[String]) extends Heuinfo {
  override def lemmastoinsertinfop: Boolean = true
}
