/*
 * Builds rewrite lemmas that unfold rely-guarantee box ([: ...]) and diamond (\<: ... \>) formulas
 * whose program is a choose, choose*, or, or or* statement. Each pattern is parsed once, when the
 * object is initialised, and turned into a primitive rule and then into a temporal-logic rule. The
 * choose lemmas get the declarations $vdl0 and the formulas $chi and $chi0 from
 * param_exc_rg_chs_app, which sparam_exc_rg_chs binds to the pattern metavariables. The or and
 * last lemmas need no such computed parts. Each *_fun method runs a lemma's test function on a
 * proof state and then its apply function with the test's result.
 */
package kiv.tl

import tlregistry._
import tlpackage._
import kiv.expr._
import kiv.expr.FormulaFct._
import kiv.expr.FormulaPattern._
import kiv.prog._
import kiv.parser._
import kiv.mvmatch._
import kiv.signature.GlobalSig
import Param._
import PropSimp.prop_primmlem_pre
import RGbasic._
import OperatorFct._

object RGchoose {

  /**
   * For choose* with ifnone, the right side has three conjuncts. The first is a let* branch in
   * which $chi and $psi hold before $alpha runs. The second is the none case: if no valuation of
   * $vl satisfies $chi and $psi, $beta must satisfy the formula. The third is the computed side
   * formula $chi0.
   */
  private val parsedvalue5140 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, choose* $vl with $psi in $alpha ifnone $beta] ($Phi; $esl)
                       <->     [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $chi and $psi and [: $vl2 | $alpha]]] ($Phi; $esl)
                           and ((all $vl. $chi and not $psi) -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))
                           and $chi0""")
  /**
   * The metavariables are passed in the same order as the nested tuple that param_exc_rg_chs_app
   * destructures, so the matched $vl2, $Rely, $Guar, $INV, $vl, $psi and $esl land in the right
   * slots. $vdl0, $chi and $chi0 are filled in from its result.
   */
  val excrg_box_fullitlchs0 = primr_pmlem("rgbox choose", parsedvalue5140, sparam_exc_rg_chs(GlobalSig.vl2mv, GlobalSig.relymv, GlobalSig.guarmv, GlobalSig.invmv, GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.eslmv, GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv)) 
  /**
   * The unconverted lemma stays public because excrg_box_fullitlchs_fun calls its test and apply
   * functions directly.
   */
  val excrg_box_fullitlchs = primrtotlrule(excrg_box_fullitlchs0)
  /**
   * Same shape as the box lemma above, but the diamond also carries $Run in each occurrence of the
   * formula.
   */
  private val parsedvalue5141 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose* $vl with $psi in $alpha ifnone $beta \> ($Phi; $esl)
                       <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $chi and $psi and [: $vl2 | $alpha]] \> ($Phi; $esl)
                           and ((all $vl. $chi and not $psi) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))
                           and $chi0""")
  val excrg_dia_fullitlchs0 = primr_pmlem("rgdia choose", parsedvalue5141, sparam_exc_rg_chs(GlobalSig.vl2mv, GlobalSig.relymv, GlobalSig.guarmv, GlobalSig.invmv, GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.eslmv, GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv)) 
  val excrg_dia_fullitlchs = primrtotlrule(excrg_dia_fullitlchs0)

  /***** without if none ***/
  private val parsedvalue5144 = Parse.parse_patexpr("""     [: $vl2 | $Rely, $Guar, $INV, choose* $vl with $psi in $alpha] ($Phi; $esl)
        <->     [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $chi and $psi and [: $vl2 | $alpha]]] ($Phi; $esl)
            and $chi0""")
  /**
   * Without ifnone, the box keeps only the let* conjunct and $chi0; no conjunct covers the case
   * where no choice satisfies $psi.
   */
  val excrg_box_itlchs0 = primr_pmlem("rgbox choose", parsedvalue5144, sparam_exc_rg_chs(GlobalSig.vl2mv, GlobalSig.relymv, GlobalSig.guarmv, GlobalSig.invmv, GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.eslmv, GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv)) 
  val excrg_box_itlchs = primrtotlrule(excrg_box_itlchs0)

  /**
   * The diamond without ifnone adds not (all $vl. $chi and not $psi), so the rewritten formula
   * requires that some valuation of $vl satisfies $chi and $psi.
   */
  private val parsedvalue5145 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose* $vl with $psi in $alpha \> ($Phi; $esl)
                   <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $chi and $psi and [: $vl2 | $alpha]] \> ($Phi; $esl)
                       and not (all $vl. $chi and not $psi)
                       and $chi0""")
  val excrg_dia_itlchs0 = primr_pmlem("rgdia choose", parsedvalue5145, sparam_exc_rg_chs(GlobalSig.vl2mv, GlobalSig.relymv, GlobalSig.guarmv, GlobalSig.invmv, GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.eslmv, GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv)) 
  val excrg_dia_itlchs = primrtotlrule(excrg_dia_itlchs0)

  /**
   * For the non-starred choose, $alpha and $beta are prefixed by skip on the right side, unlike
   * the choose* lemmas above; otherwise the conjuncts match those lemmas.
   */
  private val parsedvalue2140 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, choose $vl with $psi in $alpha ifnone $beta] ($Phi; $esl)
                       <->     [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $chi and $psi and [: $vl2 | skip;$alpha]]] ($Phi; $esl)
                           and ((all $vl. $chi and not $psi) -> [: $vl2 | $Rely, $Guar, $INV, skip; $beta] ($Phi; $esl))
                           and $chi0""")
  val excrg_box_fullchs0 = primr_pmlem("rgbox choose", parsedvalue2140, sparam_exc_rg_chs(GlobalSig.vl2mv, GlobalSig.relymv, GlobalSig.guarmv, GlobalSig.invmv, GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.eslmv, GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv)) 
  val excrg_box_fullchs = primrtotlrule(excrg_box_fullchs0)
  private val parsedvalue2141 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $psi in $alpha ifnone $beta \> ($Phi; $esl)
                       <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $chi and $psi and [: $vl2 | skip;$alpha]] \> ($Phi; $esl)
                           and ((all $vl. $chi and not $psi) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $beta \> ($Phi; $esl))
                           and $chi0""")
  val excrg_dia_fullchs0 = primr_pmlem("rgdia choose", parsedvalue2141, sparam_exc_rg_chs(GlobalSig.vl2mv, GlobalSig.relymv, GlobalSig.guarmv, GlobalSig.invmv, GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.eslmv, GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv)) 
  val excrg_dia_fullchs = primrtotlrule(excrg_dia_fullchs0)

  /***** without if none ***/
  private val parsedvalue2144 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, choose $vl with $psi in $alpha] ($Phi; $esl)
                   <->     [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $chi and $psi and [: $vl2 | skip;$alpha]]] ($Phi; $esl)
                       and $chi0""")
  val excrg_box_chs0 = primr_pmlem("rgbox choose", parsedvalue2144, sparam_exc_rg_chs(GlobalSig.vl2mv, GlobalSig.relymv, GlobalSig.guarmv, GlobalSig.invmv, GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.eslmv, GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv)) 
  val excrg_box_chs = primrtotlrule(excrg_box_chs0)

  private val parsedvalue2145 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $psi in $alpha \> ($Phi; $esl)
                   <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $chi and $psi and [: $vl2 | skip;$alpha]] \> ($Phi; $esl)
                       and not (all $vl. $chi and not $psi)
                       and $chi0""")
  val excrg_dia_chs0 = primr_pmlem("rgdia choose", parsedvalue2145, sparam_exc_rg_chs(GlobalSig.vl2mv, GlobalSig.relymv, GlobalSig.guarmv, GlobalSig.invmv, GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.eslmv, GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv)) 
  val excrg_dia_chs = primrtotlrule(excrg_dia_chs0)

  /**
   * Under last, the whole box formula rewrites to true. Nothing is computed from the match, so
   * prop_primmlem_pre gets only the name and the pattern.
   */
  private val parsedvalue1216 = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, choose $vl with $phi in $alpha ifnone $beta] ($Phi; $esl) <-> true)""")
  val excrg_box_last_fullchs0 = prop_primmlem_pre("rgbox last fullchs", parsedvalue1216)
  val excrg_box_last_fullchs = primrtotlrule(excrg_box_last_fullchs0)
  /**
   * Diamond counterpart of the last rule above, with $Run in the formula.
   */
  private val parsedvalue1716 = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $phi in $alpha ifnone $beta \> ($Phi; $esl) <-> true)""")
  val excrg_dia_last_fullchs0 = prop_primmlem_pre("rgdia last fullchs", parsedvalue1716)
  val excrg_dia_last_fullchs = primrtotlrule(excrg_dia_last_fullchs0)

  /***************** OR RULES ******************/

  private val parsedvalue5148 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $alpha or* $beta] ($Phi; $esl)
                           <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] ($Phi; $esl) and [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)""")
  /**
   * A box over or* is equivalent to the conjunction of the boxes over each branch. There are no
   * computed metavariables, so primr_mlem needs no parameter function.
   */
  val excrg_box_itlpor0 = primr_mlem("rg box or*", parsedvalue5148)
  val excrg_box_itlpor = primrtotlrule(excrg_box_itlpor0)
  private val parsedvalue5149 = Parse.parse_patexpr("""   \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or* $beta \> ($Phi; $esl)
                           <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi; $esl) and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl)""")
  /**
   * The diamond over or* also splits into a conjunction, one diamond per branch.
   */
  val excrg_dia_itlpor0 = primr_mlem("rgdia or*", parsedvalue5149)
  val excrg_dia_itlpor = primrtotlrule(excrg_dia_itlpor0)

  /**
   * Same split as the or* lemma, for the plain or program.
   */
  private val parsedvalue1148 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $alpha or $beta] ($Phi; $esl)
                           <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] ($Phi; $esl) and [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)""")
  val excrg_box_por0 = primr_mlem("rg box or", parsedvalue1148)
  val excrg_box_por = primrtotlrule(excrg_box_por0)
  private val parsedvalue1149 = Parse.parse_patexpr("""   \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or $beta \> ($Phi; $esl)
                           <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi; $esl) and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl)""")
  val excrg_dia_por0 = primr_mlem("rgdia or", parsedvalue1149)
  val excrg_dia_por = primrtotlrule(excrg_dia_por0)

  /**
   * Under last, a box or diamond over an or program rewrites to true.
   */
  private val parsedvalue4116 = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, $alpha or $beta] ($Phi; $esl) <-> true)""")
  val excrg_box_last_por0 = prop_primmlem_pre("rgbox last por", parsedvalue4116)
  val excrg_box_last_por = primrtotlrule(excrg_box_last_por0)
  private val parsedvalue3116 = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or $beta \> ($Phi; $esl) <-> true)""")
  val excrg_dia_last_por0 = prop_primmlem_pre("rgbox last por", parsedvalue3116)
  val excrg_dia_last_por = primrtotlrule(excrg_dia_last_por0)

  /**
   * Takes the matched ((vl2, rely), (guar, inv)), ((vl, psi), esl) and returns (vdl0, (chi,
   * chi0)). That result fills $vdl0, $chi and $chi0 in the choose lemmas.
   */
  def param_exc_rg_chs_app(in : (((List[Xov], Expr), (Expr, Expr)), ((List[Xov], Expr), List[ExceptionSpecification])))
		  : (List[Vdecl], (Expr, Expr)) = {
    val (((vl2,rely),(guar,inv)),((vl, psi), esl)) = in
    // One Rvardecl per chosen variable, in the order of vl; an empty vl gives an empty declaration
    // list.
    val vdl0 = for (v <- vl) yield Rvardecl(v)
    val tau0 = param_eqlist_app(vl2)
    // invp and invd come from inv. invp is required after an exception step, and invd is assumed
    // under the rely.
    val (invp,invd) = param_exc_invpd_app(inv)
    // deltaEpsilon splits psi into delta, which becomes $chi, and a list of (op, eps) pairs, one
    // obligation per pair.
    val (delta, opeps) = psi.deltaEpsilon
    // For example, with the pairs (op1, eps1) and (op2, eps2), $chi0 is the conjunction of two
    // implications. The first is (ex vl. eps1) -> (prem1 -> conc1), where prem1 and conc1 use the
    // exception specification for op1; the second has the same form for op2.
    val eps_list = for ((op, eps) <- opeps) yield {
                     val phi = param_exc_op_esl_app ((esl, op))
                     // The premise holds when the vl2 equations from tau0 hold, the step is not
                     // blocked, and the next step is the last one, ending with exception op.
                     val prem = mk_t_f_conjunction(List(tau0, Neg(Blocked), Snx(Con(Laststep, LastExc(Some(op))))))
                     // The conclusion requires guar and inv -> invp. If rely and inv -> invd hold,
                     // phi, the specification chosen from esl for op, must hold in the next state.
                     val conc = mk_t_f_conjunction(List(guar, mk_t_f_imp (inv, invp), mk_t_f_imp(mk_t_f_con(rely, mk_t_f_imp(inv, invd)), Snx(phi))))
                     mk_t_f_imp(mk_t_f_ex(vl, eps), mk_t_f_imp(prem, conc))
                   }
    (vdl0, (delta, mk_t_f_conjunction (eps_list)))
  }

  /**
   * Pairs the input metavariables into the same nesting that param_exc_rg_chs_app destructures,
   * and pairs the outputs as (mvdl0, (mchi, mchi0)). Reordering any of these would bind computed
   * values to the wrong metavariable.
   */
  def sparam_exc_rg_chs(mvl2 : PatVl, mrely : PatExpr, mguar : PatExpr, minv : PatExpr, mvl : PatVl, mpsi : PatExpr, mesl : PatEsl, mvdl0 : PatVdl, mchi : PatExpr, mchi0 : PatExpr) =
    mksparam_app(PatPair.toPatPair((new PatPair(new PatPair(mvl2, mrely), new PatPair(mguar, minv)),
                                    new PatPair(new PatPair(mvl, mpsi), mesl))),
                 PatPair.toPatPair((mvdl0, new PatPair(mchi, mchi0))),
                 param_exc_rg_chs_app _)

  /**
   * The test function runs first and returns the rule argument; the apply function then uses that
   * argument to produce the new state.
   */
  def excrg_box_fullitlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_box_fullitlchs0.primr_testfunc(state)
     val rulestate = excrg_box_fullitlchs0.primr_appfunc(state, rulearg)
     rulestate
  }

  def excrg_dia_fullitlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_dia_fullitlchs0.primr_testfunc(state)
     val rulestate = excrg_dia_fullitlchs0.primr_appfunc(state, rulearg)
     rulestate
  }

  def excrg_box_itlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_box_itlchs0.primr_testfunc(state)
     val rulestate = excrg_box_itlchs0.primr_appfunc(state, rulearg)
     rulestate
  }

  def excrg_dia_itlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_dia_itlchs0.primr_testfunc(state)
     val rulestate = excrg_dia_itlchs0.primr_appfunc(state, rulearg)
     rulestate
  }

  def excrg_box_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_box_fullchs0.primr_testfunc(state)
     val rulestate = excrg_box_fullchs0.primr_appfunc(state, rulearg)
     rulestate
  }

  def excrg_dia_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_dia_fullchs0.primr_testfunc(state)
     val rulestate = excrg_dia_fullchs0.primr_appfunc(state, rulearg)
     rulestate
  }

  def excrg_box_chs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_box_chs0.primr_testfunc(state)
     val rulestate = excrg_box_chs0.primr_appfunc(state, rulearg)
     rulestate
  }

  def excrg_dia_chs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_dia_chs0.primr_testfunc(state)
     val rulestate = excrg_dia_chs0.primr_appfunc(state, rulearg)
     rulestate
  }

  /**
   * Same test-then-apply sequence as the other methods, here for the box last rule over choose
   * with ifnone.
   */
  def excrg_box_last_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_box_last_fullchs0.primr_testfunc(state)
     val rulestate = excrg_box_last_fullchs0.primr_appfunc(state, rulearg)
     rulestate
  }

  def excrg_dia_last_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_dia_last_fullchs0.primr_testfunc(state)
     val rulestate = excrg_dia_last_fullchs0.primr_appfunc(state, rulearg)
     rulestate
  }

  /**
   * Applies the or* box split to the given state with the same test-then-apply sequence.
   */
  def excrg_box_itlpor_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_box_itlpor0.primr_testfunc(state)
     val rulestate = excrg_box_itlpor0.primr_appfunc(state, rulearg)
     rulestate
  }

  def excrg_dia_itlpor_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_dia_itlpor0.primr_testfunc(state)
     val rulestate = excrg_dia_itlpor0.primr_appfunc(state, rulearg)
     rulestate
  }

  def excrg_box_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_box_por0.primr_testfunc(state)
     val rulestate = excrg_box_por0.primr_appfunc(state, rulearg)
     rulestate
  }

  def excrg_dia_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_dia_por0.primr_testfunc(state)
     val rulestate = excrg_dia_por0.primr_appfunc(state, rulearg)
     rulestate
  }

  /**
   * Applies the box last rule for or programs, computing the argument with the test function
   * first.
   */
  def excrg_box_last_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_box_last_por0.primr_testfunc(state)
     val rulestate = excrg_box_last_por0.primr_appfunc(state, rulearg)
     rulestate
  }

  /**
   * Applies the diamond last rule for or programs, in the same order as the box version.
   */
  def excrg_dia_last_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
     val rulearg = excrg_dia_last_por0.primr_testfunc(state)
     val rulestate = excrg_dia_last_por0.primr_appfunc(state, rulearg)
     rulestate
  }

}
