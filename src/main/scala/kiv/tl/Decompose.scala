package kiv.tl

import kiv.expr.{All, Alw, Ev, Ex, Expr, Xov}
import kiv.expr.Exprfuns.{mkcon, mkdis, mkimp, mkneg}
import kiv.signature.GlobalSig.{false_op, true_op}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Text, TreeConstrs}
import kiv.rule.{Emptyarg, Emptyrestarg, Intsarg, Notestres, Oktestres, Refineredtype, Rulearg, Ruleresult, Testresult}
import kiv.util.Basicfuns

/**
 * The decomposition rule of temporal goals and the restriction of formulas to what holds after
 * a step. Decompose works on an always or eventually formula of the antecedent and one of the
 * succedent (Intsarg of their positions; without one the first pair that fits): from
 * Gamma, \G phi |- \G psi, Delta  (or \F phi |- \F psi, or \G phi |- \F psi) it goes to
 * Gamma', phi |- psi, Delta', where Gamma' and Delta' are Gamma and Delta restricted to what holds
 * in every later state (restrict_phi_postfixstep), so the premise holds in each state of the run.
 */
object Decompose {

  /** The operators that fit: \G or \F in the antecedent with \G in the succedent only after \G. */
  private def fitsp(phi: Expr, psi: Expr): Boolean = (phi.alwp && (psi.alwp || psi.evp)) || (phi.evp && psi.evp)

  private def fit_poses(seq: Seq, arg: Rulearg): (Int, Int) = {
    val pairs =
      if (arg.intsargp()) arg.theints match {
        case List(i, j) => List((i, j))
        case _ => Nil
      }
      else if (arg.emptyargp()) for (i <- seq.ant.indices.toList; j <- seq.suc.indices.toList) yield (i + 1, j + 1)
      else Nil
    pairs.find { case (i, j) => i >= 1 && i <= seq.ant.length && j >= 1 && j <= seq.suc.length &&
                                fitsp(seq.ant(i - 1), seq.suc(j - 1)) }.getOrElse(Basicfuns.fail)
  }

  def decompose_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    decompose_test_arg(seq, goalinfo, devinfo, Emptyarg)

  def decompose_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    Basicfuns.orl({ fit_poses(seq, arg); Oktestres }, Notestres)

  def decompose_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    decompose_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)

  def decompose_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val (i, j) = fit_poses(seq, arg)
    val gamma = (seq.ant.take(i - 1) ::: seq.ant.drop(i)).map(restrict_phi_postfixstep(_, true)).filterNot(_ == true_op)
    val delta = (seq.suc.take(j - 1) ::: seq.suc.drop(j)).map(restrict_phi_postfixstep(_, false)).filterNot(_ == false_op)
    val prem = Seq(seq.ant(i - 1).fma :: gamma, seq.suc(j - 1).fma :: delta)
    Ruleresult("decompose", TreeConstrs.mkvtree(seq, List(prem), Text("decompose")), Refineredtype,
               Intsarg(List(i, j)), Emptyrestarg, testres)
  }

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
