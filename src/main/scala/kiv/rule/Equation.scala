package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree}

/** Inserting (substituting) an equation and flipping an equation. */
object Equation {
  def subst_equation_rule_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def subst_equation_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def subst_equation_rule_arg_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def subst_equation_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def flip_equation_rule_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def flip_equation_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def flip_equation_rule_arg_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def flip_equation_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???
}
