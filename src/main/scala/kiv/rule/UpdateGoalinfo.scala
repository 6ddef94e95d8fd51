package kiv.rule

import kiv.proof.{Goalinfo, Seq}

/** Goalinfo updates around a rule step. */
trait UpdateGoalinfo {
  self: Goalinfo =>

  /**
   * The goalinfo a rule step starts from: infos that hold only for this very goal (a simplifier
   * result computed in advance for its sequent) are dropped, as the premises are new goals.
   */
  def set_initial_goalinfo: Goalinfo = remove_goal_heuristic_info("pl-simplify")

  /**
   * After the heuristics were switched: the infos the heuristics kept for this goal are dropped
   * (the statistic entries stay), so the newly chosen heuristics start afresh.
   */
  def adjust_initial_goalinfo: Goalinfo =
    setLocalheuinfos(localheuinfos.filter(_._1.startsWith(kiv.proof.GoalinfoFct.statistic_prefix)))

  /**
   * The goalinfo for a temporal logic step: the rules of the temporal logic calculus keep their
   * own infos (e.g. the step number) themselves, so this leaves the goalinfo as it is.
   */
  def update_tl_goalinfo(rule_name: String, concl: Seq, rule_args: Rulearg): Goalinfo = self
}
