package kiv.rule

import kiv.expr.{All, Ex, Expr, FormulaFct, WPFma, Xov}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.prog.{Bcall, If0, Loop, Proc}
import kiv.rule.RuleGenerator.{gen_l_rule_arg_nosplit, gen_r_rule_arg_nosplit}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Basicfuns.orl
import kiv.util.Primitive

/**
 * Omega and fixpoint rules for recursive procedures and while loops. A call p(x) runs as the
 * union of its bounded approximations p(x) times n (recursion depth at most n):
 * proc omega turns <p(x)> phi into <p(x) times n> phi for some n (on the right the existential
 * stays, on the left n is a new variable); proc fix turns [p(x)] phi into [p(x) times n] phi for
 * all n (on the left the universal stays, on the right n is a new variable). While fix does the
 * same for [while bxp do alpha] phi, whose approximations are
 * [loop (if bxp then alpha) times n] (! bxp -> phi).
 */
object ProcOmega {

  /* ---- tests ---- */

  /** The procedures with a sequential declaration in the unit. */
  private def dl_procs(devinfo: Devinfo): List[Proc] =
    devinfo.devinfounit.specdecls.map(_.declprocdecl).filter(_.prog.seqprogp).map(_.proc)

  /** The program formula starts with a (non-bounded) call of a declared sequential procedure. */
  private def leading_call_p(phi: Expr, devinfo: Devinfo): Boolean =
    phi.WPFmap && orl({ val stm = phi.leading_stm_dlphi; stm.callp && dl_procs(devinfo).contains(stm.proc) }, false)

  private def proc_omega_pred(phi: Expr, devinfo: Devinfo): Boolean = phi.WPFmap && phi.diap && leading_call_p(phi, devinfo)

  private def proc_fix_pred(phi: Expr, devinfo: Devinfo): Boolean = phi.WPFmap && phi.boxp && leading_call_p(phi, devinfo)

  private def while_fix_pred(phi: Expr, devinfo: Devinfo): Boolean =
    phi.WPFmap && phi.boxp && orl({ val stm = phi.leading_stm_dlphi; stm.whilep && stm.bxp.exprp }, false)

  /* ---- new formulas ---- */

  /** A new counter n : nat for the formula in the sequent. */
  private def new_counter(phi: Expr, restseq: Seq): Xov = {
    val allvars = Primitive.detunion_eq(phi.allvars, restseq.allvars)
    val vars = Primitive.detunion_eq(phi.vars, restseq.vars)
    DefNewSig.newxov("n", GlobalSig.nat_type, false, vars, allvars, true)
  }

  /** The formula with its leading call bounded by the counter. */
  private def bounded_call_fma(phi: Expr, kappa: Xov): Expr = {
    val stm = phi.leading_stm_dlphi
    phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(Bcall(stm.proc, stm.apl, kappa)))
  }

  private def modify_proc_omega_fun(leftp: Boolean)(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = {
    val kappa = new_counter(phi, restseq)
    val newphi = bounded_call_fma(phi, kappa)
    List(if (leftp) newphi else Ex(List(kappa), newphi))
  }

  private def modify_proc_fix_fun(leftp: Boolean)(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = {
    val kappa = new_counter(phi, restseq)
    val newphi = bounded_call_fma(phi, kappa)
    List(if (leftp) All(List(kappa), newphi) else newphi)
  }

  private def modify_while_fix_fun(leftp: Boolean)(phi0: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = {
    val phi = phi0.asInstanceOf[WPFma]
    val whilestm = phi.leading_stm_dlphi
    val bxp = whilestm.bxp.asInstanceOf[Expr]
    // what holds after the loop: the rest of the program, or the postcondition if there is none
    val psi = orl(phi.repl_leading_stm_wpfma(None), phi.fma)
    val kappa = new_counter(phi, restseq)
    val loop = Loop(If0(bxp, whilestm.prog, None), kappa)
    val newphi = phi.WPFma(loop, FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_neg(bxp), psi), phi.exceptions)
    List(if (leftp) All(List(kappa), newphi) else newphi)
  }

  /* ---- proc omega ---- */

  def proc_omega_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(proc_omega_pred)(seq, goalinfo, devinfo)
  def proc_omega_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("proc omega left", proc_omega_pred, proc_omega_l_rule_arg)(seq, goalinfo, testres, devinfo)
  def proc_omega_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(proc_omega_pred)(seq, goalinfo, devinfo, arg)
  def proc_omega_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    gen_l_rule_arg_nosplit("proc omega left", modify_proc_omega_fun(true))(seq, goalinfo, testres, devinfo, arg)

  def proc_omega_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(proc_omega_pred)(seq, goalinfo, devinfo)
  def proc_omega_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("proc omega right", proc_omega_pred, proc_omega_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def proc_omega_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(proc_omega_pred)(seq, goalinfo, devinfo, arg)
  def proc_omega_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    gen_r_rule_arg_nosplit("proc omega right", modify_proc_omega_fun(false))(seq, goalinfo, testres, devinfo, arg)

  /* ---- proc fix ---- */

  def proc_fix_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(proc_fix_pred)(seq, goalinfo, devinfo)
  def proc_fix_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("proc fix left", proc_fix_pred, proc_fix_l_rule_arg)(seq, goalinfo, testres, devinfo)
  def proc_fix_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(proc_fix_pred)(seq, goalinfo, devinfo, arg)
  def proc_fix_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    gen_l_rule_arg_nosplit("proc fix left", modify_proc_fix_fun(true))(seq, goalinfo, testres, devinfo, arg)

  def proc_fix_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(proc_fix_pred)(seq, goalinfo, devinfo)
  def proc_fix_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("proc fix right", proc_fix_pred, proc_fix_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def proc_fix_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(proc_fix_pred)(seq, goalinfo, devinfo, arg)
  def proc_fix_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    gen_r_rule_arg_nosplit("proc fix right", modify_proc_fix_fun(false))(seq, goalinfo, testres, devinfo, arg)

  /* ---- while fix ---- */

  def while_fix_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(while_fix_pred)(seq, goalinfo, devinfo)
  def while_fix_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("while fix left", while_fix_pred, while_fix_l_rule_arg)(seq, goalinfo, testres, devinfo)
  def while_fix_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(while_fix_pred)(seq, goalinfo, devinfo, arg)
  def while_fix_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    gen_l_rule_arg_nosplit("while fix left", modify_while_fix_fun(true))(seq, goalinfo, testres, devinfo, arg)

  def while_fix_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(while_fix_pred)(seq, goalinfo, devinfo)
  def while_fix_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("while fix right", while_fix_pred, while_fix_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def while_fix_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(while_fix_pred)(seq, goalinfo, devinfo, arg)
  def while_fix_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    gen_r_rule_arg_nosplit("while fix right", modify_while_fix_fun(false))(seq, goalinfo, testres, devinfo, arg)
}
