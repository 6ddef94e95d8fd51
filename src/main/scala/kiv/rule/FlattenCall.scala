package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree}

/** The flatten call rules (flatten call left, flatten call right) on program formulas with a leading call. */
object FlattenCall {
  def flatten_call_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def flatten_call_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def flatten_call_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def flatten_call_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def flatten_call_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def flatten_call_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def flatten_call_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def flatten_call_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def update_flatten_call_l_rule(tree: Tree, goalinfo: Goalinfo, restarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
  def update_flatten_call_r_rule(tree: Tree, goalinfo: Goalinfo, restarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
}
