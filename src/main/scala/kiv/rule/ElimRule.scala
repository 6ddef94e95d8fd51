package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree}

/** Applying an elimination lemma. */
object ElimRule {
  def apply_elim_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def apply_elim_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def apply_elim_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def apply_elim_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???
}
