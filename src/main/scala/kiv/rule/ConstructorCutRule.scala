package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree}

/** Case distinction over the constructors of a data type (constructor cut). */
object ConstructorCutRule {
  def constructor_cut_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def constructor_cut_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def constructor_cut_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def constructor_cut_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???
}
