package kiv.rule

import kiv.heuristic.Lsimpheuinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.util.Basicfuns.orl

/**
 * The flags of a goal telling whether the predicate test and the simplifier heuristic still have
 * to be done on it (kept as local heuristic info "simpheu").
 */
trait UpdateFunctionsGoalinfo {
  self: Goalinfo =>

  def get_simpheuflag_goalinfo: Boolean = orl(get_goal_heuristic_info("simpheu").simpheuflag, true)
  def get_predtestflag_goalinfo: Boolean = orl(get_goal_heuristic_info("simpheu").predtestflag, true)

  def set_simpheupredtest_flags(flags: Lsimpheuinfo): Goalinfo = set_goal_heuristic_info("simpheu", flags)

  /**
   * The goalinfos of the new premises with both flags set: the predicate test and the simplifier
   * heuristic are to be done on them, except the simplifier heuristic after a simplifier step.
   */
  def update_simpheu_and_predtest(infos: List[Goalinfo], prems: List[Seq], rule_name: String): List[Goalinfo] = {
    val simplifiedp = List("simplifier", "simplifier with CC", "strong simplifier").contains(rule_name)
    infos.map(gi => gi.set_simpheupredtest_flags(Lsimpheuinfo(true, !simplifiedp)))
  }
}
