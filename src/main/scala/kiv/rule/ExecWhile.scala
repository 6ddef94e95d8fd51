package kiv.rule

import kiv.expr.{Expr, WPFma}
import kiv.expr.FormulaPattern.{Eq, Neg}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Text, Tree, TreeConstrs}
import kiv.prog.{Asg, Comp, If0, Loop, Parasg1, While}
import kiv.signature.DefNewSig
import kiv.util.Basicfuns.orl
import kiv.util.Primitive.{detintersection_eq, detunion_eq}
import kiv.util.Typeerror

/** Symbolic execution of while loops and loops (execute while, execute loop). */
object ExecWhile {

  /* ---- execute while ---- */

  private def exec_while_phi(phi: Expr): Boolean = phi.WPFmap && orl(phi.leading_stm_dlphi.whilep, false)

  private def exec_while_pred(loc: Fmaloc, phi: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (exec_while_phi(phi)) Oktestres else Notestres

  def exec_while_rule_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_both_ext(exec_while_pred)(seq, goalinfo, devinfo)

  def exec_while_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_both_ext("execute while", exec_while_pred, exec_while_rule_arg)(seq, goalinfo, testres, devinfo)

  def exec_while_rule_arg_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_both_ext(exec_while_pred)(seq, goalinfo, devinfo, arg)

  /**
   * Executes the leading loop of the formula at the position (either side) one step: while bxp
   * do alpha becomes if bxp then { alpha; while bxp do alpha }, which the if rules then split.
   */
  def exec_while_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (arg.emptyargp) return exec_while_rule(seq, goalinfo, testres, devinfo)
    if (!arg.fmaposargp()) throw Typeerror(List("Rule execute while needs a formula position"))
    val fpos = arg.thefmapos
    val phi = seq.select_fpos(fpos)
    if (!exec_while_phi(phi)) throw Typeerror(List("Rule execute while is not applicable to the formula at position " + fpos.thepos))
    val wphi = phi.asInstanceOf[WPFma]
    val whilestm = wphi.leading_stm_dlphi.asInstanceOf[While]
    val unwound = If0(whilestm.bxp, Comp(whilestm.prog, whilestm), None)
    val tree = TreeConstrs.mkvtree(seq, List(seq.repl(fpos, wphi.repl_leading_stm_wpfma(Some(unwound)))), Text("execute while"))
    Ruleresult("execute while", tree, Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  /* ---- execute loop ---- */

  private def execute_loop_phi(phi: Expr): Boolean = phi.WPFmap && orl(phi.leading_stm_dlphi.loopp, false)

  private def execute_loop_pred(loc: Fmaloc, phi: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (execute_loop_phi(phi)) Oktestres else Notestres

  def execute_loop_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_both_ext(execute_loop_pred)(seq, goalinfo, devinfo)

  def execute_loop_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_both_ext("execute loop", execute_loop_pred, execute_loop_rule_arg)(seq, goalinfo, testres, devinfo)

  def execute_loop_arg_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_both_ext(execute_loop_pred)(seq, goalinfo, devinfo, arg)

  /**
   * Executes the leading loop of the formula at the position (either side) one step: loop alpha
   * times t becomes if t ≠ 0 then { alpha; loop alpha times t -1 }, which the if rules then split.
   * The variables of t that alpha assigns are saved in new variables first (as the loop rules do).
   */
  def execute_loop_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (arg.emptyargp) return execute_loop_rule(seq, goalinfo, testres, devinfo)
    if (!arg.fmaposargp()) throw Typeerror(List("Rule execute loop needs a formula position"))
    val fpos = arg.thefmapos
    val phi = seq.select_fpos(fpos)
    if (!execute_loop_phi(phi)) throw Typeerror(List("Rule execute loop is not applicable to the formula at position " + fpos.thepos))
    val wphi = phi.asInstanceOf[WPFma]
    val loopstm = wphi.leading_stm_dlphi.asInstanceOf[Loop]
    val t = loopstm.cxp
    val critvars = detintersection_eq(loopstm.prog.asgv, t.free)
    val pats = detunion_eq(phi.vars, seq.vars)
    val newvars = DefNewSig.new_xov_list(critvars, pats, pats, true)
    val rest = Comp(loopstm.prog, Loop(loopstm.prog, LoopRules.counter_pred(t.replace(critvars, newvars, false))))
    val body = if (critvars.isEmpty) rest else Comp(Parasg1(newvars.zip(critvars).map { case (x, y) => Asg(x, y) }), rest)
    val unwound = If0(Neg(Eq(t, LoopRules.counter_zero(t.typ))), body, None)
    val tree = TreeConstrs.mkvtree(seq, List(seq.repl(fpos, wphi.repl_leading_stm_wpfma(Some(unwound)))), Text("execute loop"))
    Ruleresult("execute loop", tree, Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }
}
