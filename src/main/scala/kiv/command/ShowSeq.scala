package kiv.command

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{Notestres, Oktestres, Rulearg, Testresult}
import kiv.util.Basicfuns

/**
 * The command "abbreviate expression": offered only with an argument (the expression), see
 * ShowSeqDevinfo.abbrev_expr_rule_arg.
 */
object ShowSeq {
  def abbrev_expr_test(seq: Seq, info: Goalinfo, devinfo: Devinfo): Testresult = Notestres
  def abbrev_expr_rule(seq: Seq, info: Goalinfo, testres: Testresult, devinfo: Devinfo): Devinfo = Basicfuns.fail
  def abbrev_expr_test_arg(seq: Seq, info: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = Oktestres
}
