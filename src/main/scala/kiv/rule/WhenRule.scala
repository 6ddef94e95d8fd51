package kiv.rule

import kiv.expr.{Expr, FormulaFct, PExpr, WPFma}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.xformat
import kiv.prog.{Atomic, Await, Comp, Pblocked, Skip}
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Text, TreeConstrs}
import kiv.signature.GlobalSig
import kiv.util.Typeerror

/** The rules for when statements (a guarded program): execute it, or split on its guard. */
object WhenRule {

  /**
   * The guard of when prog (what prog needs to run its first step without blocking: the test of a
   * leading await or atomic statement; a leading pblocked never runs) and prog with that test
   * done (the await dropped, the atomic statement's program in its place).
   */
  def when_guard(prog: PExpr): (Expr, PExpr) = prog match {
    case Comp(p1, p2) =>
      val (guard, p1new) = when_guard(p1)
      (guard, if (p1new == Skip) p2 else if (p1new == p1) prog else Comp(p1new, p2))
    case Await(bxp) => (bxp, Skip)
    case Atomic(_, bxp, p1) => (FormulaFct.mk_t_f_con(bxp.delta, bxp), p1)
    case Pblocked => (GlobalSig.false_op, prog)
    case _ => (GlobalSig.true_op, prog)
  }

  /**
   * A when on the left splits boxes (the guard may fail, so that nothing runs), on the right
   * diamonds (the guard must hold); execution applies to all program formulas.
   */
  private def when_pred(leftp: Boolean, splitp: Boolean)(phi: Expr, devinfo: Devinfo): Boolean =
    phi.WPFmap && phi.leading_seq_stm_phi.whenp && (!splitp || (if (leftp) phi.boxp else !phi.boxp))

  def when_test(leftp: Boolean, splitp: Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (leftp) RuleGenerator.gen_test_left(when_pred(leftp, splitp))(seq, goalinfo, devinfo)
    else RuleGenerator.gen_test_right(when_pred(leftp, splitp))(seq, goalinfo, devinfo)

  def when_test_arg(leftp: Boolean, splitp: Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (leftp) RuleGenerator.gen_test_arg_left(when_pred(leftp, splitp))(seq, goalinfo, devinfo, arg)
    else RuleGenerator.gen_test_arg_right(when_pred(leftp, splitp))(seq, goalinfo, devinfo, arg)

  private def rulename(leftp: Boolean, splitp: Boolean): String =
    "when " + (if (splitp) "split " else "") + (if (leftp) "left" else "right")

  def when_rule(leftp: Boolean, splitp: Boolean)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    if (leftp) RuleGenerator.gen_rule_left(rulename(leftp, splitp), when_pred(leftp, splitp), when_rule_arg(leftp, splitp))(seq, goalinfo, testres, devinfo)
    else RuleGenerator.gen_rule_right(rulename(leftp, splitp), when_pred(leftp, splitp), when_rule_arg(leftp, splitp))(seq, goalinfo, testres, devinfo)

  /**
   * when prog runs prog if its guard holds, else it blocks: a box holds if the guard implies the
   * formula with prog in place of the when, a diamond needs the guard and that formula. The split
   * rules put the guard into the antecedent of one premise and, where a failing guard does not
   * close the goal (a box on the left, a diamond on the right), into the succedent of another.
   */
  def when_rule_arg(leftp: Boolean, splitp: Boolean)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val name = rulename(leftp, splitp)
    val fpos = RuleGenerator.getFmaPos(if (leftp) Leftloc else Rightloc, arg)
    val phi0 = seq.select_fpos(fpos)
    if (!when_pred(leftp, splitp)(phi0, devinfo))
      throw Typeerror(xformat("Rule ~A is not applicable to the formula at position ~A", name, fpos.thepos))
    val phi = phi0.asInstanceOf[WPFma]
    val whenstm = phi.leading_seq_stm_phi
    val (guard, prog) = when_guard(whenstm.prog)
    val newphi = phi.repl_leading_stm_wpfma(Some(prog))
    val prems =
      if (!splitp) List(seq.repl(fpos, if (phi.boxp) FormulaFct.mk_t_f_imp(guard, newphi) else FormulaFct.mk_t_f_con(guard, newphi)))
      else if (guard.truep) List(seq.repl(fpos, newphi))
      else {
        val prem1 = seq.repl(fpos, newphi)
        val rest = seq.remove_fpos(fpos)
        List(Seq(guard :: prem1.ant, prem1.suc), Seq(rest.ant, guard :: rest.suc))
      }
    val tree = TreeConstrs.mkvtree(seq, prems, Text(name))
    Ruleresult(name, tree, Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  private def when_rule_wrapper(name: String, leftp: Boolean, splitp: Boolean): Anyrule =
    RuleWrapper(name, Set(Maingoaltype), when_test(leftp, splitp), when_rule(leftp, splitp),
      when_test_arg(leftp, splitp), when_rule_arg(leftp, splitp), RuleGenerator.generic_update_fun)

  val all_when_rules: List[Anyrule] = List(
    when_rule_wrapper("when left", true, false),
    when_rule_wrapper("when right", false, false),
    when_rule_wrapper("when split left", true, true),
    when_rule_wrapper("when split right", false, true))
}
