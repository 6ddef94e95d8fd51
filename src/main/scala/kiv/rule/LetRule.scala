package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree}

/** Let and variable declaration rules: the declared variables get fresh names. */
object LetRule {
  def dl_let_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def dl_let_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def dl_let_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def dl_let_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def dl_let_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def dl_let_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def dl_let_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def dl_let_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def update_dl_let_l_rule(tree: Tree, goalinfo: Goalinfo, restarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
  def update_dl_let_r_rule(tree: Tree, goalinfo: Goalinfo, restarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
}
