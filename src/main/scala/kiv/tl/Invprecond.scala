package kiv.tl

import kiv.expr.{Alw, Ev, Expr, Snx, Wnx}
import kiv.expr.Exprfuns.mkimp
import kiv.gui.Edit
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Text, TreeConstrs}
import kiv.rule._
import kiv.util.Basicfuns

/**
 * The rules that establish an invariant or a precondition of a temporal goal and that execute
 * an always or eventually formula. The formula a rule works on is named by its position
 * (Fmaposarg, or Fmafmaposarg with the invariant or precondition); without one the first formula
 * that fits is taken, the succedent first.
 *  - execute always unfolds \G phi into phi and \W \G phi (weak next): in the antecedent both are
 *    assumed, in the succedent each is a premise of its own.
 *  - execute eventually unfolds \F phi into phi or \X \F phi (strong next): in the antecedent each
 *    is a case, in the succedent both are alternatives.
 *  - establish invariant shows \G phi of the succedent with an invariant INV (asked for; phi
 *    without one): Gamma |- INV, Delta;  INV |- phi;  Gamma |- \G (INV -> \W INV), Delta.
 *  - establish precondition replaces the precondition of a temporal goal (the formulas of predicate
 *    logic of the antecedent over flexible variables) by a formula PRE that it implies (asked for):
 *    Gamma |- PRE, Delta;  PRE, Gamma' |- Delta with Gamma' the antecedent without those formulas.
 */
object Invprecond {

  /** The position that the argument names if its formula fits (leftp: in the antecedent), else the first that fits. */
  private def fit_pos(seq: Seq, arg: Rulearg, fits: (Expr, Boolean) => Boolean): Fmapos = {
    def fitsat(p: Fmapos): Boolean =
      p.thepos >= 1 && p.thepos <= (if (p.theloc.leftlocp) seq.ant.length else seq.suc.length) &&
        fits(seq.select_fpos(p), p.theloc.leftlocp)
    val poses =
      if (arg.fmaposargp() || arg.fmafmaposargp()) List(arg.thefmapos)
      else if (arg.emptyargp() || arg.fmaargp())
        seq.suc.indices.map(i => Fmapos(Rightloc, i + 1)).toList ::: seq.ant.indices.map(i => Fmapos(Leftloc, i + 1)).toList
      else Nil
    poses.find(fitsat).getOrElse(Basicfuns.fail)
  }

  private def test_of(body: => Any): Testresult = Basicfuns.orl({ body; Oktestres }, Notestres)

  private def result(name: String, seq: Seq, prems: List[Seq], arg: Rulearg, testres: Testresult): Ruleresult =
    Ruleresult(name, TreeConstrs.mkvtree(seq, prems, Text(name)), Refineredtype, arg, Emptyrestarg, testres)

  /** The formula the user enters for the rule (over the goal's variables, new ones allowed). */
  private def read_fma(title: String, label: String, seq: Seq, devinfo: Devinfo): Expr = {
    val unitinfo = devinfo.get_unitinfo
    Edit.read_fma_plus(title, label, unitinfo.unitinfosysinfo, seq.vars, unitinfo.unitinfocursig, true, false)
  }

  /* ---- establish invariant ---- */

  private def alw_suc(phi: Expr, leftp: Boolean): Boolean = !leftp && phi.alwp

  def establish_inv_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    establish_inv_test_arg(seq, goalinfo, devinfo, Emptyarg)

  def establish_inv_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    test_of { fit_pos(seq, arg, alw_suc); if (arg.fmaargp() || arg.fmafmaposargp()) { if (!arg.thefma.fmap) Basicfuns.fail } }

  /** Asks for the invariant. */
  def establish_inv_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val fpos = fit_pos(seq, Emptyarg, alw_suc)
    val inv = read_fma("Invariant", "Enter the invariant of " + kiv.printer.Prettyprint.xpp(seq.select_fpos(fpos)) + ".", seq, devinfo)
    establish_inv_rule_arg(seq, goalinfo, testres, devinfo, Fmafmaposarg(inv, fpos))
  }

  /** Without an invariant the formula under \G is its own invariant. */
  def establish_inv_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = fit_pos(seq, arg, alw_suc)
    val phi = seq.select_fpos(fpos).fma
    val inv = if (arg.fmaargp() || arg.fmafmaposargp()) arg.thefma else phi
    if (!inv.fmap) Basicfuns.fail
    val rest = seq.remove_fpos(fpos)
    val prems = List(Seq(rest.ant, inv :: rest.suc), Seq(List(inv), List(phi)),
                     Seq(rest.ant, Alw(mkimp(inv, Wnx(inv))) :: rest.suc))
    result("establish invariant", seq, prems, Fmafmaposarg(inv, fpos), testres)
  }

  /* ---- establish precondition ---- */

  /** A state formula over flexible variables: part of the precondition. */
  private def precondp(phi: Expr): Boolean = phi.plfmap && phi.tl_condp && phi.free.exists(_.flexiblep)

  /** A temporal goal (a formula with a temporal operator or program) with a precondition. */
  private def dyn_goal(seq: Seq): Boolean = (seq.ant ::: seq.suc).exists(!_.tl_condp) && seq.ant.exists(precondp)

  def establish_precond_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (dyn_goal(seq)) Oktestres else Notestres

  def establish_precond_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (dyn_goal(seq) && arg.fmaargp() && arg.thefma.fmap) Oktestres else Notestres

  /** Asks for the new precondition. */
  def establish_precond_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    if (!dyn_goal(seq)) Basicfuns.fail
    val pre = read_fma("Precondition", "Enter the precondition that the goal's initial state establishes.", seq, devinfo)
    establish_precond_rule_arg(seq, goalinfo, testres, devinfo, Fmaarg(pre))
  }

  def establish_precond_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (!dyn_goal(seq) || !arg.fmaargp() || !arg.thefma.fmap) Basicfuns.fail
    val pre = arg.thefma
    val prems = List(Seq(seq.ant, pre :: seq.suc), Seq(pre :: seq.ant.filterNot(precondp), seq.suc))
    result("establish precondition", seq, prems, Fmaarg(pre), testres)
  }

  /* ---- execute always ---- */

  private def alw_fma(phi: Expr, leftp: Boolean): Boolean = phi.alwp

  def execute_always_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    execute_always_test_arg(seq, goalinfo, devinfo, Emptyarg)

  def execute_always_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    test_of(fit_pos(seq, arg, alw_fma))

  def execute_always_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    execute_always_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)

  def execute_always_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = fit_pos(seq, arg, alw_fma)
    val alw = seq.select_fpos(fpos)
    val rest = seq.remove_fpos(fpos)
    val prems =
      if (fpos.theloc.leftlocp) List(Seq(alw.fma :: Wnx(alw) :: rest.ant, rest.suc))
      else List(Seq(rest.ant, alw.fma :: rest.suc), Seq(rest.ant, Wnx(alw) :: rest.suc))
    result("execute always", seq, prems, Fmaposarg(fpos), testres)
  }

  /* ---- execute eventually ---- */

  private def ev_fma(phi: Expr, leftp: Boolean): Boolean = phi.evp

  def execute_eventually_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    execute_eventually_test_arg(seq, goalinfo, devinfo, Emptyarg)

  def execute_eventually_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    test_of(fit_pos(seq, arg, ev_fma))

  def execute_eventually_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    execute_eventually_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)

  def execute_eventually_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = fit_pos(seq, arg, ev_fma)
    val ev = seq.select_fpos(fpos)
    val rest = seq.remove_fpos(fpos)
    val prems =
      if (fpos.theloc.leftlocp) List(Seq(ev.fma :: rest.ant, rest.suc), Seq(Snx(ev) :: rest.ant, rest.suc))
      else List(Seq(rest.ant, ev.fma :: Snx(ev) :: rest.suc))
    result("execute eventually", seq, prems, Fmaposarg(fpos), testres)
  }
}
