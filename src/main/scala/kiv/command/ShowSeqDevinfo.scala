package kiv.command

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{Rulearg, Testresult}

trait ShowSeqDevinfo {
  self: Devinfo =>

  /** Abbreviates the expression given by the argument in the display of the goal. */
  def abbrev_expr_rule_arg(seq: Seq, info: Goalinfo, testres: Testresult, arg: Rulearg): Devinfo = ???
}
