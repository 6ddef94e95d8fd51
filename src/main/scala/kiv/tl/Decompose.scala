package kiv.tl

import kiv.expr.{All, Alw, Ev, Ex, Expr, Xov}
import kiv.expr.Exprfuns.{mkcon, mkdis, mkimp, mkneg}
import kiv.signature.GlobalSig.{false_op, true_op}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{Rulearg, Ruleresult, Testresult}

/**
 * The decomposition rule of temporal goals and the restriction of formulas to what holds after
 * a step. The decomposition rule is not given by the files yet: its members stand with their
 * types.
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
   * Like restrict_phi_postfixstep, optionally with the flexible variables and the static
   * variables that hold their values before the step. What the formula says of the rest of the
   * run after the step stays: static formulas, \G in the antecedent, \F in the succedent, the
   * formulas of the state before the step over the static copies of its variables (where they
   * are given); the connectives and quantifiers over static variables are restricted in their
   * parts (a negation and the premise of an implication on the other side). The rest is
   * dropped: true in the antecedent, false in the succedent.
   */
  def restrict_phi_postfix_gen(vars: Option[(List[Xov], List[Xov])], phi: Expr, leftp: Boolean): Expr = {
    def drop: Expr = if (leftp) true_op else false_op
    def restrict(psi: Expr, left: Boolean): Expr = restrict_phi_postfix_gen(vars, psi, left)
    val flexfree = phi.free.filter(_.flexiblep)
    if (flexfree.isEmpty && phi.tl_staticp) phi
    else phi match {
      case Alw(_) if leftp => phi
      case Ev(_) if !leftp => phi
      case _ if phi.negp => mkneg(restrict(phi.fma, !leftp))
      case _ if phi.conp => mkcon(restrict(phi.fma1, leftp), restrict(phi.fma2, leftp))
      case _ if phi.disp => mkdis(restrict(phi.fma1, leftp), restrict(phi.fma2, leftp))
      case _ if phi.impp => mkimp(restrict(phi.fma1, !leftp), restrict(phi.fma2, leftp))
      case All(vl, body) if !vl.exists(_.flexiblep) => All(vl, restrict(body, leftp))
      case Ex(vl, body) if !vl.exists(_.flexiblep) => Ex(vl, restrict(body, leftp))
      case _ =>
        vars match {
          case Some((flexvars, statvars)) if phi.plfmap && phi.tl_condp && flexfree.forall(flexvars.contains(_)) =>
            phi.replace(flexvars, statvars, true)
          case _ => drop
        }
    }
  }

  /** The restriction with the given variables, as a function of the formula and its side. */
  def restrict_phi_postfix_gen(vars: Option[(List[Xov], List[Xov])]): (Expr, Boolean) => Expr =
    restrict_phi_postfix_gen(vars, _, _)
}
