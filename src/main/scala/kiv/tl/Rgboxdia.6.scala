package kiv.tl

import kiv.expr.{Expr, ExprConstrs}
import kiv.mvmatch.{PatExpr, PatPair}
import kiv.util.Hashval
import PropSimp.prop_primmlem_pre
import StrategyFct.{prims_dnf, prims_lem, prims_path_prefix}
import OperatorFct.{primr_mlem, rfun_plus}
import Genrule.{rfun_path_starts_with, rfun_path_starts_with_prefix, r_set_name, r_path_empty}

/**
 * Provides the rgdia and rgbox rules: computation rules and context rules
 */

object Rgboxdia {
  /**
   * rg_dia_lem50 is a strategy built with prims_lem and wrapped in prims_dnf, not a Primtlrule.
   * That is why rg_dia_ctxtlem5_fun reaches it through prims_path_prefix and the down/up
   * functions, rather than through primr_testfunc and primr_appfunc like the other rules.
   */
  val rg_dia_lem50 : Primstrategy[Tlseq, Tlseq] =
    prims_dnf(prims_lem("rgdia lem5", parsedvalue5022))
  /**
   * In every primr_mlem and prop_primmlem_pre call here, the first argument is the rule's name
   * string and the second is the parsed value the rule is built from.
   */
  val rg_dia_assoc0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("rgdia assoc", parsedvalue5025)
  val rg_box_assoc0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("rgbox assoc", parsedvalue5026)
  val rg_dia_dis0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("rgdia dis", parsedvalue5030)
  val rg_box_dis0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("rgbox dis", parsedvalue5031)
  val rg_dia_comp_dis0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("rgdia comp dis", parsedvalue5032)
  val rg_box_comp_dis0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("rgbox comp dis", parsedvalue5033)
  val rg_dia_comp_dis_20 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("rgdia comp dis2", parsedvalue5034)
  val rg_box_comp_dis_20 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("rgbox comp dis2", parsedvalue5035)
  val rg_dia_last0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("rgdia last", parsedvalue5054)
  val rg_box_last0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("rgbox last", parsedvalue5055)
  val rg_box_false0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("rgbox false", parsedvalue5066)
  val rg_dia_false0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("rgdia false", parsedvalue5067)
  val rg_box_comp_false0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("rgbox comp false", parsedvalue5068)
  val rg_dia_comp_false0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT]  =
    primr_mlem("rgdia comp false", parsedvalue5069)
  val rg_dia_comp_step_h20 : Primtlrule[Tlseq, Tlseq, Param.LTLMT]  =
    primr_mlem("rgdia comp step", parsedvalue5081)
  val rg_box_comp_wstep_h0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT]  =
    primr_mlem("rgbox comp wstep", parsedvalue5082)
  val rg_dia_comp_wstep_h0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT]  =
    primr_mlem("rgdia comp wstep", parsedvalue5083)
  /**
   * The vals built with prop_primmlem_pre have no declared type, so their type is whatever
   * prop_primmlem_pre returns. The *_fun wrappers below only use primr_testfunc and primr_appfunc
   * on them.
   */
  val rg_box_last_assign0 =
    prop_primmlem_pre("rgbox last assign", parsedvalue5088)
  val rg_dia_last_assign0 =
    prop_primmlem_pre("rgdia last assign", parsedvalue5089)
  val rg_box_last_skip0 = prop_primmlem_pre("rgbox last skip", parsedvalue5102)
  val rg_dia_last_skip0 = prop_primmlem_pre("rgdia last skip", parsedvalue5103)
  val rg_box_last_pblocked0 = prop_primmlem_pre("rgbox last pblocked", parsedvalue5102p)
  val rg_dia_last_pblocked0 = prop_primmlem_pre("rgdia last pblocked", parsedvalue5103p)
  val rg_dia_abort0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgdia abort", parsedvalue5106)
  val rg_box_last_abort0 = prop_primmlem_pre("rgbox last abort", parsedvalue5110)
  val rg_dia_last_abort0 = prop_primmlem_pre("rgdia last abort", parsedvalue5111)
  val rg_box_if0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgbox if", parsedvalue5112)
  val rg_dia_if0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgdia if", parsedvalue5113)
  val rg_box_last_if0 = prop_primmlem_pre("rgbox last if", parsedvalue5116)
  val rg_dia_last_if0 = prop_primmlem_pre("rgdia last if", parsedvalue5117)
  val rg_box_itlif0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgbox itlif", parsedvalue5118)
  val rg_dia_itlif0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgdia itlif", parsedvalue5119)

  val rg_box_whl0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgbox whl", parsedvalue5122)
  val rg_dia_whl0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgdia whl", parsedvalue5123)
  val rg_box_last_whl0 = prop_primmlem_pre("rgbox last while", parsedvalue5126)
  val rg_dia_last_whl0 = prop_primmlem_pre("rgdia last while", parsedvalue5127)
  val rg_box_itlwhl0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgbox itlwhl", parsedvalue5128)
  val rg_dia_itlwhl0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgdia itlwhl", parsedvalue5129)

  //let + chs
  val rg_box_last_let0 = prop_primmlem_pre("rgbox last let", parsedvalue4216)
  val rg_dia_last_let0 = prop_primmlem_pre("rgbox last let", parsedvalue3216)
  val rg_box_last_fullchs0 = prop_primmlem_pre("rgbox last choose", parsedvalue1216)
  val rg_dia_last_fullchs0 = prop_primmlem_pre("rgdia last fullchs", parsedvalue1716)

  //por and pstar
  val rg_box_itlpor0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rg box or*", parsedvalue5148)
  val rg_dia_itlpor0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgdia or*", parsedvalue5149)
  val rg_box_por0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rg box or", parsedvalue1148)
  val rg_dia_por0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgdia or", parsedvalue1149)
  val rg_box_last_por0 = prop_primmlem_pre("rgbox last por", parsedvalue4116)
  val rg_dia_last_por0 = prop_primmlem_pre("rgbox last por", parsedvalue3116)
  val rg_box_pstar0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgbox pstar", parsedvalue5152)

  // applies ruf below the path prefix 5 of rg_dia_lem50 and folds the result back
  def rg_dia_ctxtlem5_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // This strategy is built once per call of rg_dia_ctxtlem5_fun, and the returned function
    // reuses it for every state. Prefix List(5) confines rg_dia_lem50 to positions below path 5.
    val pstrat = prims_path_prefix(List(5), rg_dia_lem50)
    (state : Tlstate[Tlseq]) => {
      // prims_downfun yields the state that ruf works on, plus mt, which prims_upfun needs to fold
      // the result back. mt belongs to this particular state, so it must not be reused with a
      // different one.
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      // The outer state is passed here, not downstate. The fold-back combines the original state
      // with ruf's result using mt, so steps 97, 98 and 99 must run in this order.
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Uses the same down/apply/up pattern as rg_dia_ctxtlem5_fun, but with rg_box_comp_lem0 directly
   * and no path prefix. Here too, prims_upfun receives the original state and the mt from the same
   * prims_downfun call.
   */
  def rg_box_comp_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_box_comp_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_box_comp_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * The dia counterpart of rg_box_comp_lem_fun, built on rg_dia_comp_lem0 with the same
   * down/apply/up order.
   */
  def rg_dia_comp_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_comp_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_dia_comp_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Every *_fun in this object has this shape. primr_testfunc computes the rule argument from the
   * state, and primr_appfunc applies the rule with that argument to the same state. Both calls
   * must get the same state, because the argument was computed for it.
   */
  def rg_dia_assoc_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_assoc0.primr_testfunc(state)
    val rulestate = rg_dia_assoc0.primr_appfunc(state, rulearg)
    rulestate
  }
  /**
   * This is rg_dia_assoc_fun passed through rfun_plus. rg_box_max_assoc_fun below is built the
   * same way on the box rule.
   */
  def rg_dia_max_assoc_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_plus(rg_dia_assoc_fun)(x0)
  def rg_box_assoc_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_assoc0.primr_testfunc(state)
    val rulestate = rg_box_assoc0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_max_assoc_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_plus(rg_box_assoc_fun)(x0)

  /**
   * Formulas for which tl_condp holds come back unchanged, and every other formula is wrapped with
   * mkpall. So the result is always either phi itself or mkpall(phi).
   */
  def param_pall_app(phi : Expr): Expr = {
    if (phi.tl_condp) phi else ExprConstrs.mkpall(phi)
  }

  /**
   * The parameter pairs the patterns mphi and mphi0, and param_pall_app computes its value. A
   * formula that satisfies tl_condp is therefore passed through without an added mkpall.
   */
  def sparam_pall(mphi : PatExpr, mphi0 : PatExpr) =
    Param.mksparam_app(mphi, mphi0, param_pall_app)

  /**
   * The order of the pair is fixed: primed form first, double-primed form second. sparam_invpd
   * depends on this order.
   */
  def param_invpd_app(phi : Expr) : (Expr, Expr) =
    (phi.prime_plfma, phi.dprime_plfma)

  /**
   * inv is the input pattern, and the pair (invp, invd) receives the result of param_invpd_app. So
   * invp binds to prime_plfma and invd binds to dprime_plfma; swapping the two patterns swaps
   * these bindings.
   */
  def sparam_invpd(inv : PatExpr, invp : PatExpr, invd : PatExpr) =
    Param.mksparam_app(inv, PatPair.toPatPair((invp, invd)), param_invpd_app)

  /*****************************************************/
  //Ausdrücke erweitern
  def rg_dia_expand_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_expand0.primr_testfunc(state)
    val rulestate = rg_dia_expand0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_expand_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_expand0.primr_testfunc(state)
    val rulestate = rg_box_expand0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_to_box_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_to_box0.primr_testfunc(state)
    val rulestate = rg_dia_to_box0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //Distributivität von Operatoren über Programmkonstrukte
  def rg_dia_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_dis0.primr_testfunc(state)
    val rulestate = rg_dia_dis0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_ctxt_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Limits rg_dia_dis_fun to positions whose path starts with 4. rg_box_ctxt_dis_fun below uses
    // the same restriction.
    rfun_path_starts_with(rg_dia_dis_fun, 4)(x0)
  def rg_box_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_dis0.primr_testfunc(state)
    val rulestate = rg_box_dis0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_ctxt_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_path_starts_with(rg_box_dis_fun, 4)(x0)
  def rg_dia_comp_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_dis0.primr_testfunc(state)
    val rulestate = rg_dia_comp_dis0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_ctxt_comp_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // With prefix [4, 0], the comp dis rule applies only below that path. The _2 variants below
    // differ only in using the prefix [4, 1].
    rfun_path_starts_with_prefix(rg_dia_comp_dis_fun, List(4, 0))(x0)
  def rg_box_comp_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_dis0.primr_testfunc(state)
    val rulestate = rg_box_comp_dis0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_ctxt_comp_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_path_starts_with_prefix(rg_box_comp_dis_fun, List(4, 0))(x0)
  def rg_dia_comp_dis_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_dis_20.primr_testfunc(state)
    val rulestate = rg_dia_comp_dis_20.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_ctxt_comp_dis_2_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Prefix [4, 1] sends this rule to the second position below path 4, while
    // rg_dia_ctxt_comp_dis_fun covers [4, 0].
    rfun_path_starts_with_prefix(rg_dia_comp_dis_2_fun, List(4, 1))(x0)
  def rg_box_comp_dis_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_dis_20.primr_testfunc(state)
    val rulestate = rg_box_comp_dis_20.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_ctxt_comp_dis_2_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Prefix [4, 1] is the box counterpart of rg_dia_ctxt_comp_dis_2_fun. rg_box_ctxt_comp_dis_fun
    // covers [4, 0].
    rfun_path_starts_with_prefix(rg_box_comp_dis_2_fun, List(4, 1))(x0)

  /*****************************************************/
  //Existenzquantor auf einer Prozeßebene
  def rg_dia_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_ex0.primr_testfunc(state)
    val rulestate = rg_dia_ex0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_ex0.primr_testfunc(state)
    val rulestate = rg_box_ex0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_comp_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_ex0.primr_testfunc(state)
    val rulestate = rg_dia_comp_ex0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_comp_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_ex0.primr_testfunc(state)
    val rulestate = rg_box_comp_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //atomare Programme
  def rg_dia_tau_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_tau0.primr_testfunc(state)
    val rulestate = rg_dia_tau0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_tau_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_tau0.primr_testfunc(state)
    val rulestate = rg_box_tau0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //Konsequenzrelation
  def rg_dia_con1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_con10.primr_testfunc(state)
    val rulestate = rg_dia_con10.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_con2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_con20.primr_testfunc(state)
    val rulestate = rg_dia_con20.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_con1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_con10.primr_testfunc(state)
    val rulestate = rg_box_con10.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_con2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_con20.primr_testfunc(state)
    val rulestate = rg_box_con20.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //Programme, last-Aussagen
  def rg_dia_last_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last0.primr_testfunc(state)
    val rulestate = rg_dia_last0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_last_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last0.primr_testfunc(state)
    val rulestate = rg_box_last0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
   //false
  def rg_box_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_false0.primr_testfunc(state)
    val rulestate = rg_box_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_false0.primr_testfunc(state)
    val rulestate = rg_dia_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_box_comp_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_false0.primr_testfunc(state)
    val rulestate = rg_box_comp_false0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_comp_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_false0.primr_testfunc(state)
    val rulestate = rg_dia_comp_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //Bedingte Kompositionen und Schritte
  def rg_box_lastdnf_comp_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_lastdnf_comp_h10.primr_testfunc(state)
    val rulestate = rg_box_lastdnf_comp_h10.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_lastdnf_comp_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_lastdnf_comp_h10.primr_testfunc(state)
    val rulestate = rg_dia_lastdnf_comp_h10.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_lastdnf_comp_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_lastdnf_comp_h20.primr_testfunc(state)
    val rulestate = rg_box_lastdnf_comp_h20.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_lastdnf_comp_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_lastdnf_comp_h20.primr_testfunc(state)
    val rulestate = rg_dia_lastdnf_comp_h20.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_comp_step_last_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_step_last_h10.primr_testfunc(state)
    val rulestate = rg_box_comp_step_last_h10.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_comp_step_last_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_step_last_h10.primr_testfunc(state)
    val rulestate = rg_dia_comp_step_last_h10.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_comp_step_last_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_step_last_h20.primr_testfunc(state)
    val rulestate = rg_box_comp_step_last_h20.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_comp_step_last_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_step_last_h20.primr_testfunc(state)
    val rulestate = rg_dia_comp_step_last_h20.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_box_comp_step_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_step_h10.primr_testfunc(state)
    val rulestate = rg_box_comp_step_h10.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_comp_step_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_step_h10.primr_testfunc(state)
    val rulestate = rg_dia_comp_step_h10.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_comp_step_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_step_h20.primr_testfunc(state)
    val rulestate = rg_box_comp_step_h20.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_comp_step_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_step_h20.primr_testfunc(state)
    val rulestate = rg_dia_comp_step_h20.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_box_comp_wstep_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_wstep_h0.primr_testfunc(state)
    val rulestate = rg_box_comp_wstep_h0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_comp_wstep_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_wstep_h0.primr_testfunc(state)
    val rulestate = rg_dia_comp_wstep_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //Zuweisung
  def rg_box_assign_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_assign0.primr_testfunc(state)
    val rulestate = rg_box_assign0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_assign_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_assign0.primr_testfunc(state)
    val rulestate = rg_dia_assign0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_assign_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_assign_split0.primr_testfunc(state)
    val rulestate = rg_box_assign_split0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_assign_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_assign_split0.primr_testfunc(state)
    val rulestate = rg_dia_assign_split0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_last_assign_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_assign0.primr_testfunc(state)
    val rulestate = rg_box_last_assign0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_last_assign_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_assign0.primr_testfunc(state)
    val rulestate = rg_dia_last_assign0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //skip
  def rg_box_skip_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_skip0.primr_testfunc(state)
    val rulestate = rg_box_skip0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_skip_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_skip0.primr_testfunc(state)
    val rulestate = rg_dia_skip0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_skip_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_skip_split0.primr_testfunc(state)
    val rulestate = rg_box_skip_split0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_skip_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_skip_split0.primr_testfunc(state)
    val rulestate = rg_dia_skip_split0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_last_skip_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_skip0.primr_testfunc(state)
    val rulestate = rg_box_last_skip0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_last_skip_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_skip0.primr_testfunc(state)
    val rulestate = rg_dia_last_skip0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //pblocked
  def rg_box_pblocked_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_pblocked0.primr_testfunc(state)
    val rulestate = rg_box_pblocked0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_pblocked_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_pblocked0.primr_testfunc(state)
    val rulestate = rg_dia_pblocked0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_pblocked_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_pblocked_split0.primr_testfunc(state)
    val rulestate = rg_box_pblocked_split0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_pblocked_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_pblocked_split0.primr_testfunc(state)
    val rulestate = rg_dia_pblocked_split0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_last_pblocked_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_pblocked0.primr_testfunc(state)
    val rulestate = rg_box_last_pblocked0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_last_pblocked_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_pblocked0.primr_testfunc(state)
    val rulestate = rg_dia_last_pblocked0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //abort
  def rg_box_abort_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_abort0.primr_testfunc(state)
    val rulestate = rg_box_abort0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_abort_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_abort_split0.primr_testfunc(state)
    val rulestate = rg_box_abort_split0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_abort_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_abort0.primr_testfunc(state)
    val rulestate = rg_dia_abort0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_last_abort_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_abort0.primr_testfunc(state)
    val rulestate = rg_box_last_abort0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_last_abort_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_abort0.primr_testfunc(state)
    val rulestate = rg_dia_last_abort0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //if
  def rg_box_if_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_if0.primr_testfunc(state)
    val rulestate = rg_box_if0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_if_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_if0.primr_testfunc(state)
    val rulestate = rg_dia_if0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_last_if_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_if0.primr_testfunc(state)
    val rulestate = rg_box_last_if0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_last_if_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_if0.primr_testfunc(state)
    val rulestate = rg_dia_last_if0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_itlif_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_itlif0.primr_testfunc(state)
    val rulestate = rg_box_itlif0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_itlif_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_itlif0.primr_testfunc(state)
    val rulestate = rg_dia_itlif0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //while
  def rg_box_whl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_whl0.primr_testfunc(state)
    val rulestate = rg_box_whl0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_whl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_whl0.primr_testfunc(state)
    val rulestate = rg_dia_whl0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_last_whl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_whl0.primr_testfunc(state)
    val rulestate = rg_box_last_whl0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_last_whl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_whl0.primr_testfunc(state)
    val rulestate = rg_dia_last_whl0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_itlwhl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_itlwhl0.primr_testfunc(state)
    val rulestate = rg_box_itlwhl0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_itlwhl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_itlwhl0.primr_testfunc(state)
    val rulestate = rg_dia_itlwhl0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //let+chs
  def rg_box_itllet_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_itllet0.primr_testfunc(state)
    val rulestate = rg_box_itllet0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_itllet_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_itllet0.primr_testfunc(state)
    val rulestate = rg_dia_itllet0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_let_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_let0.primr_testfunc(state)
    val rulestate = rg_box_let0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_let_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_let0.primr_testfunc(state)
    val rulestate = rg_dia_let0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_last_let_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_let0.primr_testfunc(state)
    val rulestate = rg_box_last_let0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_last_let_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_let0.primr_testfunc(state)
    val rulestate = rg_dia_last_let0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_fullitlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_fullitlchs0.primr_testfunc(state)
    val rulestate = rg_box_fullitlchs0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_fullitlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_fullitlchs0.primr_testfunc(state)
    val rulestate = rg_dia_fullitlchs0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_itlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_itlchs0.primr_testfunc(state)
    val rulestate = rg_box_itlchs0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_itlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_itlchs0.primr_testfunc(state)
    val rulestate = rg_dia_itlchs0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_fullchs0.primr_testfunc(state)
    val rulestate = rg_box_fullchs0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_fullchs0.primr_testfunc(state)
    val rulestate = rg_dia_fullchs0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_chs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_chs0.primr_testfunc(state)
    val rulestate = rg_box_chs0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_chs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_chs0.primr_testfunc(state)
    val rulestate = rg_dia_chs0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_last_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_fullchs0.primr_testfunc(state)
    val rulestate = rg_box_last_fullchs0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_last_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_fullchs0.primr_testfunc(state)
    val rulestate = rg_dia_last_fullchs0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //por+pstar
  def rg_box_itlpor_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_itlpor0.primr_testfunc(state)
    val rulestate = rg_box_itlpor0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_itlpor_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_itlpor0.primr_testfunc(state)
    val rulestate = rg_dia_itlpor0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_por0.primr_testfunc(state)
    val rulestate = rg_box_por0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_por0.primr_testfunc(state)
    val rulestate = rg_dia_por0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_last_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_por0.primr_testfunc(state)
    val rulestate = rg_box_last_por0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_last_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_por0.primr_testfunc(state)
    val rulestate = rg_dia_last_por0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_pstar_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_pstar0.primr_testfunc(state)
    val rulestate = rg_box_pstar0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_dia_pstar_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_pstar0.primr_testfunc(state)
    val rulestate = rg_dia_pstar0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
    //await
  def rg_box_awt_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_awt0.primr_testfunc(state)
    val rulestate = rg_box_awt0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_awt_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_awt0.primr_testfunc(state)
    val rulestate = rg_dia_awt0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_last_awt_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_awt0.primr_testfunc(state)
    val rulestate = rg_box_last_awt0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_last_awt_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_awt0.primr_testfunc(state)
    val rulestate = rg_dia_last_awt0.primr_appfunc(state, rulearg)
    rulestate
  }

 /*****************************************************/
 // program - formula
  def rg_box_exprprog_dual_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_exprprog_dual0.primr_testfunc(state)
    val rulestate = rg_box_exprprog_dual0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_exprprog_dual_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_exprprog_dual0.primr_testfunc(state)
    val rulestate = rg_dia_exprprog_dual0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_box_progexpr_dual_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_progexpr_dual0.primr_testfunc(state)
    val rulestate = rg_box_progexpr_dual0.primr_appfunc(state, rulearg)
    rulestate
  }
  def rg_dia_progexpr_dual_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_progexpr_dual0.primr_testfunc(state)
    val rulestate = rg_dia_progexpr_dual0.primr_appfunc(state, rulearg)
    rulestate
  }

 /*****************************************************/
 // programs are atomic
  def prg_rgbox_atomic_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Same test-then-apply shape as the other *_fun wrappers, but on prg_rgbox_atomic_ptl_rule
    // rather than on a val ending in 0.
    val rulearg = prg_rgbox_atomic_ptl_rule.primr_testfunc(state)
    val rulestate = prg_rgbox_atomic_ptl_rule.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The dia counterpart of prg_rgbox_atomic_fun, using prg_rgdia_atomic_ptl_rule.
   */
  def prg_rgdia_atomic_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prg_rgdia_atomic_ptl_rule.primr_testfunc(state)
    val rulestate = prg_rgdia_atomic_ptl_rule.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  def set_hash_stratli[A, B](li : List[Strategy[A,B]], hashval : Hashval) : List[Strategy[A,B]] =
    // Every strategy in li gets the same hashval through s_set_hash. Order and length are kept,
    // and an empty list gives an empty list.
    li.map(StrategyFct.s_set_hash(hashval, _))

  def pair_hash_stratli[A, B](li : List[A], hashval : B) : List[(B, A)] =
    // Each element is paired with hashval, hashval first. Unlike set_hash_stratli, here B is the
    // type of the hash value and A is the element type. Order and length are kept, and an empty
    // list gives an empty list.
    li.map((hashval, _))

  /*****************************************************/
  // safe
  def rg_box_safe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_safe0.primr_testfunc(state)
    val rulestate = rg_box_safe0.primr_appfunc(state, rulearg)
    rulestate
  }

  def rg_box_extract_safe[A, B](live_f : A, safe_f : B) : Tlrule[Tlseq, Tlseq] =
    // The rule returned is rg_box_safe under the name "rgbox extract safe".
    r_set_name("rgbox extract safe", rg_box_safe)

  def rg_box_extract_safe_ctxt[A, B](live_f : A, safe_f : B) : Tlrule[Tlseq, Tlseq] =
    // Uses the same rg_box_safe as rg_box_extract_safe, but wrapped in r_path_empty first and
    // given its own name, so the two rules can be told apart by name.
    r_set_name("rgbox extract safe ctxt", r_path_empty(rg_box_safe))
}
