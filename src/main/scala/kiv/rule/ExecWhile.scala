package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree}

/** Symbolic execution of while loops and loops (execute while, execute loop). */
object ExecWhile {
  def exec_while_rule_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def exec_while_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def exec_while_rule_arg_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def exec_while_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def execute_loop_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def execute_loop_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def execute_loop_arg_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def execute_loop_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???
}
