package kiv.proofreuse

import kiv.expr.Xov
import kiv.heuristic.Heuinfo
import kiv.kivstate.{Devinfo, Options, Systeminfo}
import kiv.proof.{Goalinfo, History, Seq, Tree, Treepath}
import kiv.rule.{Anyrule, Ruleresult}
import kiv.spec.Morphism

/**
 * Applies the rule of an old proof step to a new goal, adjusting its argument to the goal, and
 * tells by a message how that went.
 */
object ReplayAdjust {
  /** the step was replayed as it was */
  val param_no_message: String = ""
  /** the goal is left to be replayed later */
  val param_replay_later: String = "Replay later.~*"
  /** the step was left out: the old step was not needed for the new goal */
  val param_left_out: String = "Step left out.~*"
  /** replay gave up at the goal */
  val param_give_up: String = "Replay gave up.~*"

  def giveup_message(mess: String): Boolean = mess == param_give_up || mess == param_replay_later

  /**
   * The result of the old step (hist) on the new goal, the message, the rule's name and the
   * system info after the step.
   */
  def adjust_apply_rule_on_goal(hist: History, seq: Seq, goalinfo: Goalinfo, oldtree: Tree, oldtreepath: Treepath,
                                optren: Option[(List[Xov], List[Xov])], oldinfo: Goalinfo, devinfo: Devinfo,
                                allrules: List[Anyrule], options: Options, globalheuinfo: Heuinfo,
                                oldinfossplit: List[List[Goalinfo]], optmorphism: Option[Morphism]): (Ruleresult, String, String, Systeminfo) = {
    val rule_name = hist.histrulename
    val arg = hist.histrulearg
    val sysinfo = devinfo.devinfosysinfo
    // The old argument is tried first; a rule applied without argument is applied so again.
    // A rule that does not apply to the new goal gives up the replay at the goal.
    kiv.util.Basicfuns.orl({
      val rule = kiv.rule.KivRules.get_rule(rule_name, allrules)
      val testres = if (arg.emptyargp()) rule.applicable(seq, goalinfo, devinfo)
                    else rule.checkArguments(seq, goalinfo, devinfo, arg)
      if (!testres.oktestresp) kiv.util.Basicfuns.fail
      val res = rule.noninteractiveApply(seq, goalinfo, testres, devinfo, arg)
      (res, param_no_message, rule_name, sysinfo)
    }, (null, param_give_up, rule_name, sysinfo))
  }

  /** The goal infos of the new goals with the pattern infos of the old premises. */
  def update_patterns_heuinfos(seq: Seq, oldstepinfos: List[Goalinfo], newinfos: List[Goalinfo], oldinfo: Goalinfo,
                               devinfo: Devinfo): List[Goalinfo] =
    newinfos.zipAll(oldstepinfos.map(Some(_)), null, None).collect {
      case (newinfo, Some(old)) if newinfo != null =>
        kiv.util.Basicfuns.orl(newinfo.set_goal_heuristic_info("use patterns", old.get_goal_heuristic_info("use patterns")), newinfo)
      case (newinfo, None) if newinfo != null => newinfo
    }
}
