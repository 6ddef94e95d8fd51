/*
 * Each side has a test, an interactive rule, an argument test and an argument rule, all driven by
 * the same split_phi predicate and modify function. The interactive rule is given the argument
 * rule as the continuation that performs the step. The argument rule sends an empty argument back
 * to the interactive rule, and uses a given position directly. Both update functions defer to the
 * generic one.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree}

/**
 * The split rules (split left, split right) on program formulas: a box or diamond of a
 * composition is split into two nested ones, <alpha; beta> phi into <alpha> <beta> phi
 * (Expr.split_leadingstm). One premise, in which the split formula stands first on its side.
 */
object Split {
  /**
   * The rule applies only where splitting changes the formula; any formula that split_leadingstm
   * returns equal to itself is refused.
   */
  private def split_phi(phi: Expr, devinfo: Devinfo): Boolean = phi.split_leadingstm != phi

  /**
   * rest and devinfo are unused: the replacement depends only on the formula itself.
   */
  private def modify(phi: Expr, rest: Seq, devinfo: Devinfo): List[Expr] = List(phi.split_leadingstm)

  def split_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(split_phi)(seq, goalinfo, devinfo)
  def split_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("split left", split_phi, split_l_rule_arg)(seq, goalinfo, testres, devinfo)
  def split_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(split_phi)(seq, goalinfo, devinfo, arg)
  def split_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    // An empty argument goes to the interactive form so that a position is chosen. A given
    // position goes straight to the left helper with modify.
    if (arg.emptyargp) split_l_rule(seq, goalinfo, testres, devinfo)
    else RuleGenerator.gen_l_rule_arg_nosplit("split left", modify)(seq, goalinfo, testres, devinfo, arg)

  def split_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(split_phi)(seq, goalinfo, devinfo)
  def split_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("split right", split_phi, split_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def split_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(split_phi)(seq, goalinfo, devinfo, arg)
  def split_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    // Same routing as the left side, using the succedent helper for a given position.
    if (arg.emptyargp) split_r_rule(seq, goalinfo, testres, devinfo)
    else RuleGenerator.gen_r_rule_arg_nosplit("split right", modify)(seq, goalinfo, testres, devinfo, arg)

  /**
   * Both update functions are identical and pass straight to the generic update.
   */
  def update_split_l_rule(tree: Tree, goalinfo: Goalinfo, restarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
  def update_split_r_rule(tree: Tree, goalinfo: Goalinfo, restarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
}
