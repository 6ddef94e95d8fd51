package kiv.rule

import kiv.expr.{Expr, FormulaFct, WPFma}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree}

/**
 * Executes a leading atomic statement "atomic b prog" of a program formula in the antecedent:
 * it waits until its (defined) guard b holds, then runs prog. A box formula holds if b implies
 * the formula with prog in its place; a diamond formula needs b and that formula.
 */
object AtomicLeft extends Rule("atomic left", Set(Maingoaltype)) {
  private[rule] def pred(phi: Expr, devinfo: Devinfo): Boolean = phi.WPFmap && phi.leading_seq_stm_phi.atomicp

  private[rule] def modify(phi0: Expr, rest: Seq, devinfo: Devinfo): List[Expr] = {
    val phi = phi0.asInstanceOf[WPFma]
    val atomic = phi.leading_seq_stm_phi
    val guard = FormulaFct.mk_t_f_con(atomic.simplebxp.delta, atomic.simplebxp)
    val newphi = phi.repl_leading_stm_wpfma(Some(atomic.prog))
    List(if (phi.boxp) FormulaFct.mk_t_f_imp(guard, newphi) else FormulaFct.mk_t_f_con(guard, newphi))
  }

  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(pred)(seq, goalinfo, devinfo)
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(pred)(seq, goalinfo, devinfo, args)
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left(name, pred, noninteractiveApply)(seq, goalinfo, testres, devinfo)
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    RuleGenerator.gen_rule_arg_nosplit(Leftloc, name, modify)(seq, goalinfo, testres, devinfo, args)
}
