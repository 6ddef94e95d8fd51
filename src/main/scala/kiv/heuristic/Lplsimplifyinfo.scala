package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** A simplifier result computed in advance: rules used, conclusion, premises, forwarded formulas, goalinfo, dropped equations and whether it is only a weak result. */
case class Lplsimplifyinfo(override val lplsimpusedrules: List[Csimprule], override val lplsimpconcl: Seq, override val lplsimpprems: List[Seq], override val lplsimpforwarded: List[Expr], override val lplsimpgoalinfo: Goalinfo, override val lplsimpdropeqs: List[Expr], override val weakresultp: Boolean) extends Lheuinfo {
  override def lplsimplifyinfop: Boolean = true
}
