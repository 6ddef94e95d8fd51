package kiv.tl

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{Rulearg, Ruleresult, Testresult}

/**
 * The rules that establish an invariant or a precondition of a temporal goal and that execute
 * an always or eventually formula. Not given by the files yet: the members stand with their types.
 */
object Invprecond {

  def establish_inv_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def establish_inv_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def establish_inv_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def establish_inv_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def establish_precond_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def establish_precond_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def establish_precond_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def establish_precond_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def execute_always_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def execute_always_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def execute_always_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def execute_always_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def execute_eventually_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def execute_eventually_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def execute_eventually_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def execute_eventually_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???
}
