package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** The old state variables of a goal that new variables must avoid. */
case class Oldstatevarsinfo(override val oldstatevars: List[Xov]) extends Lheuinfo {
  override def oldstatevarsinfop: Boolean = true
}
