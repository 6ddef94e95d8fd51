package kiv.tl

import kiv.expr.{Expr, Xov}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{Rulearg, Ruleresult, Testresult}

/**
 * The decomposition rule of temporal goals and the restriction of formulas to what holds after
 * a step. Not given by the files yet: the members stand with their types.
 */
object Decompose {

  def decompose_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def decompose_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def decompose_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def decompose_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  /**
   * The part of the formula that still holds after a step (leftp: in the antecedent).
   */
  def restrict_phi_postfixstep(phi: Expr, leftp: Boolean): Expr = restrict_phi_postfix_gen(None, phi, leftp)

  /**
   * Like restrict_phi_postfixstep, optionally with the flexible variables and the unprimed
   * variables of the state after the step.
   */
  def restrict_phi_postfix_gen(vars: Option[(List[Xov], List[Xov])], phi: Expr, leftp: Boolean): Expr = ???

  /** The restriction with the given variables, as a function of the formula and its side. */
  def restrict_phi_postfix_gen(vars: Option[(List[Xov], List[Xov])]): (Expr, Boolean) => Expr =
    restrict_phi_postfix_gen(vars, _, _)
}
