package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree}

/** Marks a goal as not to be considered by the heuristics. */
object Donotconsider {
  def donot_consider_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def donot_consider_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def donot_consider_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def donot_consider_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???
}
