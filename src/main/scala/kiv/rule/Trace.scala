package kiv.rule

import kiv.expr.{All, Ex, Expr, WPFma}
import kiv.kivstate.Devinfo
import kiv.prog.Loop
import kiv.proof.{Goalinfo, Seq}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Primitive.detunion_eq

/**
 * The trace rules (trace left, trace right) on program formulas whose leading statement is an
 * iteration { alpha } star. The traces of { alpha } star are those of alpha run some finite number
 * n of times, i.e. those of loop alpha times n; the rule puts that loop with a new counter n (of
 * the built-in sort Nat, as the omega rules take) in place of the iteration, in a modality of its
 * own before the rest beta of the program (the form the omega rules leave for the loop rules), and
 * binds n as the modality asks:
 *  - trace left: ⟨{ alpha } star; beta⟩ psi becomes ⟨loop alpha times n⟩ ⟨beta⟩ psi with n new
 *    (for some n); [{ alpha } star; beta] psi becomes all n. [loop alpha times n] [beta] psi, and a
 *    strong diamond likewise all n. ⟨|loop alpha times n|⟩ ⟨|beta|⟩ psi (each run of the loop is
 *    one of the iteration);
 *  - trace right: ⟨{ alpha } star; beta⟩ psi becomes ex n. ⟨loop alpha times n⟩ ⟨beta⟩ psi, and
 *    [{ alpha } star; beta] psi becomes [loop alpha times n] [beta] psi with n new (for every n).
 *    A strong diamond is refused on the right: that all the loops terminate does not show that the
 *    iteration has no run that goes on for ever.
 * One premise, in which the new formula stands in place of the old one. Without argument the
 * first formula of the side that fits is taken; with one, the formula at its position.
 */
object Trace {

  private def trace_phi(rightp: Boolean)(phi: Expr, devinfo: Devinfo): Boolean =
    phi.WPFmap && !(rightp && phi.sdiap) && orl(phi.leading_stm_dlphi.pstarp, false)

  private def modify_trace_fun(rightp: Boolean)(phi0: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = {
    if (!trace_phi(rightp)(phi0, devinfo)) fail
    val phi = phi0.asInstanceOf[WPFma]
    val vars = detunion_eq(phi.vars, restseq.vars)
    val allvars = detunion_eq(phi.allvars, restseq.allvars)
    // The counter avoids all variables of phi and of the rest of the sequent, so alpha never assigns it.
    val n = DefNewSig.newxov("n", GlobalSig.nat_type, false, vars, allvars, true)
    val psi = phi.repl_leading_stm_wpfma(Some(Loop(phi.leading_stm_dlphi.prog, n))).split_leadingstm
    if (rightp && phi.diap) List(Ex(List(n), psi))
    else if (!rightp && !phi.diap) List(All(List(n), psi))
    else List(psi)
  }

  def trace_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(trace_phi(false))(seq, goalinfo, devinfo)
  def trace_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("trace left", trace_phi(false), trace_l_rule_arg)(seq, goalinfo, testres, devinfo)
  def trace_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(trace_phi(false))(seq, goalinfo, devinfo, arg)
  def trace_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    if (arg.emptyargp) trace_l_rule(seq, goalinfo, testres, devinfo)
    else RuleGenerator.gen_l_rule_arg_nosplit("trace left", modify_trace_fun(false))(seq, goalinfo, testres, devinfo, arg)

  def trace_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(trace_phi(true))(seq, goalinfo, devinfo)
  def trace_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("trace right", trace_phi(true), trace_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def trace_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(trace_phi(true))(seq, goalinfo, devinfo, arg)
  def trace_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    if (arg.emptyargp) trace_r_rule(seq, goalinfo, testres, devinfo)
    else RuleGenerator.gen_r_rule_arg_nosplit("trace right", modify_trace_fun(true))(seq, goalinfo, testres, devinfo, arg)
}
