package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Text, TreeConstrs}

/**
 * Marks a goal so that the heuristics leave it alone: the step has the goal itself as its only
 * premise, whose goalinfo is marked (see UpdateFunctions.update_donot_consider).
 */
object Donotconsider {
  def donot_consider_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (goalinfo.donotconsiderp) Notestres else Oktestres

  def donot_consider_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) donot_consider_test(seq, goalinfo, devinfo) else Notestres

  def donot_consider_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    Ruleresult("donot consider", TreeConstrs.mkvtree(seq, List(seq), Text("donot consider")), Refineredtype,
               Emptyarg, Emptyrestarg, testres)

  def donot_consider_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    donot_consider_rule(seq, goalinfo, testres, devinfo)
}
