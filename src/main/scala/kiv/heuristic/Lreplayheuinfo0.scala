package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** The state of replaying an old proof on a goal: the old tree and its path, the goalinfos of its premises, the renaming, the morphism adjusting it and whether the goal equals the old one up to that. */
case class Lreplayheuinfo0(override val lreplaytree: Tree, override val lreplaytreepath: Treepath, override val lreplaygoalinfos: List[Goalinfo], override val lreplayoptren: Option[(List[Xov], List[Xov])], override val lreplayoptmorphism: Option[Morphism], override val lreplayalmostequal: Boolean) extends Lheuinfo {
  override def lreplayheuinfo0p: Boolean = true
}
