package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Treeinfo}
import kiv.rule.{Rule, Rulearg, Testresult, Update}
import kiv.util.Basicfuns.fail
import kiv.util.Typeerror

/**
 * Applies the rule a heuristic chose to the current goal: the rule is looked up by name, tested
 * (unless the heuristic already knows the test result), applied (with the given argument, or
 * choosing its argument itself), and the step is recorded with the heuristic's name.
 */
object HeuristicSwitch {

  /**
   * The step as a tree rooted at the goal with the goalinfos of its premises, and whether the
   * stop button was pressed. optcomment is the comment text of the step (empty if None); with
   * askp a rule without argument may choose it interactively, else it gets Emptyarg; with testp
   * the rule is tested when no test result is given (a failing test fails).
   */
  def heu_switch_apply(rule_name: String, optarg: Option[Rulearg], opttestres: Option[Testresult], heu_name: String,
                       optcomment: Option[String], askp: Boolean, testp: Boolean,
                       seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): (Treeinfo, Boolean) = {
    val rule = devinfo.lookup_rule(rule_name) match {
      case r: Rule => r
      case _ => throw Typeerror(List("The heuristic " + heu_name + " chose " + rule_name + ", which is no rule"))
    }
    val testres = opttestres.getOrElse(
      if (!testp) kiv.rule.Oktestres
      else optarg match {
        case Some(arg) => rule.checkArguments(seq, goalinfo, devinfo, arg)
        case None => rule.applicable(seq, goalinfo, devinfo)
      })
    if (!testres.oktestresp) fail
    val ruleres = optarg match {
      case Some(arg) => rule.noninteractiveApply(seq, goalinfo, testres, devinfo, arg)
      case None =>
        if (askp) rule.interactiveApply(seq, goalinfo, testres, devinfo)
        else rule.noninteractiveApply(seq, goalinfo, testres, devinfo, kiv.rule.Emptyarg)
    }
    val (tree, infos, stopp) =
      Update.update_plus_comment(heu_name, ruleres, goalinfo, None,
                                 (t, gi, rest) => rule.update(t, gi, rest),
                                 devinfo.devinfosysinfo, devinfo.devinfobase, optcomment.getOrElse(""))
    (Treeinfo(tree, infos), stopp)
  }

  /** Applies the rule and puts the step into the current proof at the goal. */
  def heu_switch(rule_name: String, optarg: Option[Rulearg], opttestres: Option[Testresult], heu_name: String,
                 seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val (treeinfo, stopp) = heu_switch_apply(rule_name, optarg, opttestres, heu_name, None, true, true, seq, goalinfo, devinfo)
    val devinfo1 = devinfo.update_treeinfo(treeinfo, goalinfo.goaltreepath)
    if (stopp) devinfo1.update_devinfo_on_stop else devinfo1
  }
}
