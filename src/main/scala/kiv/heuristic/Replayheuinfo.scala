package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** The global state of a replay: options, the heuristics before it, the replay quotient, the proofs replayed, the replay infos, the simplifier rules to use and user functions. */
case class Replayheuinfo(override val replayoptions: kiv.kivstate.Options, override val replayoldheuristics: List[(String, kiv.kivstate.Devinfo => kiv.kivstate.Devinfo, (Seq, Goalinfo, kiv.kivstate.Devinfo) => kiv.kivstate.Devinfo)], override val replayquotient: Int, override val replaydone: List[String], override val replayinfos: List[kiv.proofreuse.Replayinfo], override val replaysimpstuff: kiv.simplifier.Datasimpstuff, override val replayuserfuns: List[String]) extends Heuinfo {
  override def replayheuinfop: Boolean = true
  override def setReplayinfos(infos: List[kiv.proofreuse.Replayinfo]): Replayheuinfo = copy(replayinfos = infos)
}
