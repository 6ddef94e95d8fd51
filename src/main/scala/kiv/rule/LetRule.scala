package kiv.rule

import kiv.expr.{Expr, PExpr, WPFma}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.prog.{Asg, Assign, Comp, Let, Parasg1, Rasg}
import kiv.signature.DefNewSig
import kiv.util.Basicfuns.orl
import kiv.util.Primitive.detunion_eq

/**
 * Let and variable declaration rules: the declared variables get fresh names. The leading
 * statement let x1 = t1, ..., xn = tn in alpha of a box or diamond becomes the assignments
 * x1' := t1; ...; xn' := tn; alpha' with new variables xi' (xi = ? gives a random assignment
 * xi' := ?), alpha' being alpha with the xi renamed to the xi'. The terms are evaluated where the
 * let stands, so the assignments may follow each other; the assignment rules then execute them.
 */
object LetRule {

  private def dl_let_test_phi(phi: Expr, devinfo: Devinfo): Boolean =
    phi.WPFmap && orl(phi.leading_stm_dlphi.isInstanceOf[Let], false)

  private def modify_let_fun(phi0: Expr, rest: Seq, devinfo: Devinfo): List[Expr] = {
    val phi = phi0.asInstanceOf[WPFma]
    val let = phi.leading_stm_dlphi.asInstanceOf[Let]
    val xs = let.vdl.map(_.vari)
    val forbs = detunion_eq(phi.allvars, rest.allvars)
    val newxs = DefNewSig.new_xov_list(xs, detunion_eq(phi.vars, rest.vars), forbs, true)
    val asgs: List[Assign] = let.vdl.zip(newxs).map { case (vd, nx) => if (vd.vardeclp) Asg(nx, vd.term) else Rasg(nx) }
    val body = let.prog.replace(xs, newxs, true)
    val stm = asgs.foldRight(body)((asg, p) => Comp(Parasg1(List(asg)), p))
    List(phi.repl_leading_stm_wpfma(Some(stm)))
  }

  def dl_let_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(dl_let_test_phi)(seq, goalinfo, devinfo)
  def dl_let_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("let left", dl_let_test_phi, dl_let_l_rule_arg)(seq, goalinfo, testres, devinfo)
  def dl_let_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(dl_let_test_phi)(seq, goalinfo, devinfo, arg)
  def dl_let_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    if (arg.emptyargp) dl_let_l_rule(seq, goalinfo, testres, devinfo)
    else RuleGenerator.gen_l_rule_arg_nosplit("let left", modify_let_fun)(seq, goalinfo, testres, devinfo, arg)

  def dl_let_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(dl_let_test_phi)(seq, goalinfo, devinfo)
  def dl_let_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("let right", dl_let_test_phi, dl_let_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def dl_let_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(dl_let_test_phi)(seq, goalinfo, devinfo, arg)
  def dl_let_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    if (arg.emptyargp) dl_let_r_rule(seq, goalinfo, testres, devinfo)
    else RuleGenerator.gen_r_rule_arg_nosplit("let right", modify_let_fun)(seq, goalinfo, testres, devinfo, arg)

  def update_dl_let_l_rule(tree: Tree, goalinfo: Goalinfo, restarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
  def update_dl_let_r_rule(tree: Tree, goalinfo: Goalinfo, restarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
}
