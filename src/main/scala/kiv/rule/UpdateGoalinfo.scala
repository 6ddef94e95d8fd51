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
   * After the heuristics were switched: a result computed in advance for the goal is dropped; the
   * infos that heuristics keep for the goal stay (e.g. the Replay info that a replay sets just
   * before it switches the heuristics on).
   */
  def adjust_initial_goalinfo: Goalinfo = set_initial_goalinfo

  /**
   * The goalinfo for a temporal logic step: the rules of the temporal logic calculus keep their
   * own infos (e.g. the step number) themselves, so this leaves the goalinfo as it is.
   */
  def update_tl_goalinfo(rule_name: String, concl: Seq, rule_args: Rulearg): Goalinfo = self
}
