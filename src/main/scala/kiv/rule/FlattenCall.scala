package kiv.rule

import kiv.expr.{Expr, WPFma, Xov}
import kiv.kivstate.Devinfo
import kiv.prog.{Apl, Bcall, Call, Let, Prog, Vardecl}
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.signature.DefNewSig
import kiv.util.{Basicfuns, Typeerror}

/**
 * The flatten call rules (flatten call left, flatten call right) on program formulas with a
 * leading call: the call's value arguments that are not variables become new local variables,
 * bound to the arguments by a let before the call: p#(t, x; y) becomes let u0 = t in p#(u0, x; y).
 * The arguments are expressions, evaluated when the call starts, so both programs have the same
 * runs; the premise is the goal with the formula changed so (its place and side stay). The new
 * variables are named after the formal value parameters of the procedure's declaration.
 */
object FlattenCall {
  /** The leading (bounded) call of a program formula whose value arguments are expressions, not all variables. */
  private def flat_call(phi: Expr): Option[Prog] =
    if (!phi.WPFmap) None
    else Basicfuns.orl(Some(phi.leading_stm_dlphi), None).filter(stm =>
      (stm.callp || stm.bcallp) && stm.apl.avalueparams.forall(_.exprp) && !stm.apl.avalueparams.forall(_.xovp))

  private def flatten_pred(phi: Expr, devinfo: Devinfo): Boolean = flat_call(phi).isDefined

  private def flatten_fma(phi: Expr, rest: Seq, devinfo: Devinfo): List[Expr] = {
    val stm = flat_call(phi).getOrElse(throw Typeerror(List("No leading call with arguments to flatten")))
    val Apl(vals, vars, outs) = stm.apl
    val formals = devinfo.devinfounit.specdecls.map(_.declprocdecl).find(_.proc == stm.proc).map(_.fpl.fvalueparams).getOrElse(Nil)
    val args = vals.map(_.asInstanceOf[Expr]).zipWithIndex
    val toflatten = args.filterNot(_._1.xovp)
    val bases = toflatten.map { case (t, i) => formals.lift(i).filter(_.typ == t.typ).getOrElse(Xov(Symbol("x"), t.typ, false)) }
    val forbidden = Seq(phi :: rest.ant, rest.suc).allvars
    val newvars = DefNewSig.new_xov_list(bases.map(x => Xov(x.xovsym, x.typ, false)), forbidden, forbidden, true)
    val newvar = toflatten.map(_._2).zip(newvars).toMap
    val newvals = args.map { case (t, i) => newvar.getOrElse(i, t) }
    val newcall = stm match {
      case b: Bcall => Bcall(b.proc, Apl(newvals, vars, outs), b.cxp)
      case c => Call(c.proc, Apl(newvals, vars, outs))
    }
    val newstm = Let(newvars.zip(toflatten).map { case (z, (t, _)) => Vardecl(z, t) }, newcall)
    List(phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(newstm)))
  }

  def flatten_call_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(flatten_pred)(seq, goalinfo, devinfo)
  def flatten_call_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("flatten call left", flatten_pred, flatten_call_l_rule_arg)(seq, goalinfo, testres, devinfo)
  def flatten_call_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(flatten_pred)(seq, goalinfo, devinfo, arg)
  def flatten_call_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    RuleGenerator.gen_l_rule_arg_nosplit("flatten call left", flatten_fma)(seq, goalinfo, testres, devinfo, arg)

  def flatten_call_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(flatten_pred)(seq, goalinfo, devinfo)
  def flatten_call_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("flatten call right", flatten_pred, flatten_call_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def flatten_call_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(flatten_pred)(seq, goalinfo, devinfo, arg)
  def flatten_call_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    RuleGenerator.gen_r_rule_arg_nosplit("flatten call right", flatten_fma)(seq, goalinfo, testres, devinfo, arg)

  def update_flatten_call_l_rule(tree: Tree, goalinfo: Goalinfo, restarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
  def update_flatten_call_r_rule(tree: Tree, goalinfo: Goalinfo, restarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
}
