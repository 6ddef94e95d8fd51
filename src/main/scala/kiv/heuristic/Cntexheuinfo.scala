package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** The specification data of the constructor cut heuristic: the operation hierarchy, the not freely and the freely generated sorts. */
case class Cntexheuinfo(override val specopshierarchy: List[List[Op]], override val notfree_gens: List[(kiv.spec.Gen, List[Expr])], override val free_gens: List[kiv.spec.Gen]) extends Heuinfo {
  override def cntexheuinfop: Boolean = true
}
