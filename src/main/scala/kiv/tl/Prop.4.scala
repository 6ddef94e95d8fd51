package kiv.tl

import kiv.expr.Expr

import OperatorFct._
import StrategyFct._
import Genrule._

object Prop {

  /**
   * Lemma-based wrapper for antecedent formulas: picks the negation lemma or implication lemma 1
   * and runs rule under it. The Tlrule versions here and the function versions below must offer
   * the same lemmas, or the two forms of a step will disagree.
   */
  def prop_ant_lem(rule : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // s_or2 gets the two lemmas in this order, prop_not_lem first, then prop_imp_lem_1.
    s_apply(s_or2(PropBasic.prop_not_lem, PropBasic.prop_imp_lem_1), rule)

  /**
   * Succedent counterpart: only implication lemma 2 is offered, and s_opt marks it optional.
   */
  def prop_suc_lem(rule : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    s_opt(PropBasic.prop_imp_lem_2, rule)

  /**
   * Function form of prop_ant_lem; keep its lemma list and order equal to the Tlrule form.
   */
  def prop_ant_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    sfun_or2(PropBasic.prop_not_lem_fun, PropBasic.prop_imp_lem_1_fun)(ruf)

  /**
   * Function form of prop_suc_lem; keep it in step with the Tlrule form.
   */
  def prop_suc_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    sfun_opt(PropBasic.prop_imp_lem_2_fun, ruf)

  /**
   * Built once when the object is initialised. It is declared above prop_truep_fun, so it is set
   * before any call made after initialisation.
   */
  val prop_truep0 = primr_mlem("truep", parsedvalue4372)

  /**
   * Applies the rule prop truep: test function first, then the rule itself.
   */
  def prop_truep_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // The test result is the only rule argument appfunc gets, and both calls must go to the same
    // prim rule object.
    val rulearg = prop_truep0.primr_testfunc(state)
    val rulestate = prop_truep0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop neg-step dnf h
   */

  def prop_neg_step_dnf_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_neg_step_dnf_h0.primr_testfunc(state)
    val rulestate = prop_neg_step_dnf_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop neg-step dnf
   * post prop neg-norm cnf
   */

  def prop_neg_step_dnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // The helper rule runs first and the negation CNF normaliser second. Swapping the arguments
    // would normalise before the step.
    rfun_post2(prop_neg_step_dnf_h_fun, prop_neg_norm_cnf_fun)(x0)

  /**
   * rule: prop neg-wstep dnf h
   */

  def prop_neg_wstep_dnf_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_neg_wstep_dnf_h0.primr_testfunc(state)
    val rulestate = prop_neg_wstep_dnf_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop neg-wstep dnf
   * post prop neg-norm cnf
   */

  def prop_neg_wstep_dnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same order as prop_neg_step_dnf_fun: helper rule first, CNF normaliser second.
    rfun_post2(prop_neg_wstep_dnf_h_fun, prop_neg_norm_cnf_fun)(x0)

  /**
   * rule: prop neg-last cnf
   */

  def prop_neg_last_cnf_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_neg_last_cnf0.primr_testfunc(state)
    val rulestate = prop_neg_last_cnf0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop neg-step cnf h
   */

  def prop_neg_step_cnf_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_neg_step_cnf_h0.primr_testfunc(state)
    val rulestate = prop_neg_step_cnf_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop neg-step cnf
   * post prop neg-norm dnf
   */

  def prop_neg_step_cnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // The cnf step is paired with the DNF negation normaliser, the mirror of the dnf steps above.
    rfun_post2(prop_neg_step_cnf_h_fun, prop_neg_norm_dnf_fun)(x0)

  /**
   * rule: prop neg-wstep cnf h
   */

  def prop_neg_wstep_cnf_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_neg_wstep_cnf_h0.primr_testfunc(state)
    val rulestate = prop_neg_wstep_cnf_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop neg-wstep cnf
   * post prop neg-norm dnf
   */

  def prop_neg_wstep_cnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_neg_wstep_cnf_h_fun, prop_neg_norm_dnf_fun)(x0)

  /**
   * rule: prop not-split dis
   */

  def prop_not_split_dis_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_not_split_dis0.primr_testfunc(state)
    val rulestate = prop_not_split_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop not-split con
   */

  def prop_not_split_con_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_not_split_con0.primr_testfunc(state)
    val rulestate = prop_not_split_con0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule schema: prop not-extract live
   *
   */

  def prop_not_extract_live[A](live_f : A, safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Under a negation, live extraction runs safe_f on the negated body through prop_not_lem, then
    // closes with prop_not_live.
    r_set_name("not extract live",
      r_seq2(s_apply(PropBasic.prop_not_lem, safe_f), PropBasic.prop_not_live))

  /**
   * rule schema: prop not-extract live ctxt
   *
   */

  def prop_not_extract_live_ctxt[A](live_f : A, safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Same as prop_not_extract_live, but it descends with the context lemma; the closing rule is
    // still prop_not_live.
    r_set_name("not extract live ctxt",
      r_seq2(s_apply(PropBasic.prop_not_ctxtlem, safe_f), PropBasic.prop_not_live))

  /**
   * rule schema: prop not-extract safe
   *
   */

  def prop_not_extract_safe[A](live_f : Tlrule[Tlseq,Tlseq], safe_f : A): Tlrule[Tlseq,Tlseq] =
    // Dual of the live schema: live_f runs on the negated body, then prop_not_safe closes.
    r_set_name("not extract safe",
      r_seq2(s_apply(PropBasic.prop_not_lem, live_f), PropBasic.prop_not_safe))

  /**
   * rule schema: prop not-extract safe ctxt
   *
   */

  def prop_not_extract_safe_ctxt[A](live_f : Tlrule[Tlseq,Tlseq], safe_f : A): Tlrule[Tlseq,Tlseq] =
    // Context variant of prop_not_extract_safe; the closing rule stays prop_not_safe.
    r_set_name("not extract safe ctxt",
      r_seq2(s_apply(PropBasic.prop_not_ctxtlem, live_f), PropBasic.prop_not_safe))

  /**
   * rule: prop con-norm blck
   */

  def prop_con_norm_blck_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Only a conjunction passes the test; the prop_con_norm_funs alternatives are then tried with
    // r-or semantics.
    rfun_or_testexpr((e: Expr) => e.conp , PropSimp.prop_con_norm_funs)(x0)

  /**
   * rule: prop con-norm dnf
   * post norm dnf normalize
   */

  def prop_con_norm_dnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // The lemma list runs only on DNF expressions. Lemmas 1 and 4 use the general simplifier,
    // lemma 3 the conjunction block normaliser. norm_dnf_normalize_fun always runs after, as the
    // post step.
    rfun_post2(rfun_try_testexpr((e: Expr) => Normalisation.is_dnfexpr(e),
      Normalisation.norm_dnf_lem_1_fun(PropSimp.prop_simplify_fun) ::
        Normalisation.norm_dnf_lem_3_fun(prop_con_norm_blck_fun) :: Normalisation.norm_dnf_lem_4_fun(PropSimp.prop_simplify_fun) :: Nil),
      Normalisation.norm_dnf_normalize_fun)(x0)

  /**
   * rule: prop conjunction ll h
   */

  def prop_conjunction_ll_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_ll_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_ll_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ll
   * post prop con-norm dnf
   */

  def prop_conjunction_ll_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_conjunction_ll_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction ls
   */

  def prop_conjunction_ls_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_ls0.primr_testfunc(state)
    val rulestate = prop_conjunction_ls0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction sl
   */

  def prop_conjunction_sl_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_sl0.primr_testfunc(state)
    val rulestate = prop_conjunction_sl0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ss-equ h
   */

  def prop_conjunction_ss_equ_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_ss_equ_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_ss_equ_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ss-equ
   * post prop con-norm dnf
   */

  def prop_conjunction_ss_equ_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_conjunction_ss_equ_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction ss-rev h
   */

  def prop_conjunction_ss_rev_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_ss_rev_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_ss_rev_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ss-rev
   * post prop con-norm dnf
   */

  def prop_conjunction_ss_rev_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_conjunction_ss_rev_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction ss h
   */

  def prop_conjunction_ss_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_ss_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_ss_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ss
   * post prop con-norm dnf
   */

  def prop_conjunction_ss_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_conjunction_ss_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction tt-equ h
   */

  def prop_conjunction_tt_equ_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_tt_equ_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_tt_equ_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction tt-equ
   * post prop con-norm dnf
   */

  def prop_conjunction_tt_equ_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_conjunction_tt_equ_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction tt-rev h
   */

  def prop_conjunction_tt_rev_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_tt_rev_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_tt_rev_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction tt-rev
   * post prop con-norm dnf
   */

  def prop_conjunction_tt_rev_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_conjunction_tt_rev_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction tt h
   */

  def prop_conjunction_tt_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_tt_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_tt_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction tt
   * post prop con-norm dnf
   */

  def prop_conjunction_tt_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_conjunction_tt_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction tl h
   */

  def prop_conjunction_tl_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_tl_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_tl_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction tl
   * post norm dnf normalize
   */

  def prop_conjunction_tl_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Unlike most conjunction rules, this post step is norm_dnf_normalize_fun directly, without
    // the con-norm lemma pass.
    rfun_post2(prop_conjunction_tl_h_fun, Normalisation.norm_dnf_normalize_fun)(x0)

  /**
   * rule: prop conjunction lt h
   */

  def prop_conjunction_lt_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_lt_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_lt_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction lt
   * post norm dnf normalize
   */

  def prop_conjunction_lt_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_conjunction_lt_h_fun, Normalisation.norm_dnf_normalize_fun)(x0)

  /**
   * rule: prop conjunction ts-equ h
   */

  def prop_conjunction_ts_equ_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_ts_equ_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_ts_equ_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ts-equ
   * post prop con-norm dnf
   */

  def prop_conjunction_ts_equ_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_conjunction_ts_equ_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction ts-rev h
   */

  def prop_conjunction_ts_rev_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_ts_rev_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_ts_rev_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ts-rev
   * post prop con-norm dnf
   */

  def prop_conjunction_ts_rev_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_conjunction_ts_rev_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction ts h
   */

  def prop_conjunction_ts_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_ts_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_ts_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ts
   * post prop con-norm dnf
   */

  def prop_conjunction_ts_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_conjunction_ts_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction st-equ h
   */

  def prop_conjunction_st_equ_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_st_equ_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_st_equ_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction st-equ
   * post prop con-norm dnf
   */

  def prop_conjunction_st_equ_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_conjunction_st_equ_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction st-rev h
   */

  def prop_conjunction_st_rev_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_st_rev_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_st_rev_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction st-rev
   * post prop con-norm dnf
   */

  def prop_conjunction_st_rev_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_conjunction_st_rev_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction st h
   */

  def prop_conjunction_st_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_conjunction_st_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_st_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction st
   * post prop con-norm dnf
   */

  def prop_conjunction_st_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_conjunction_st_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop con split 1
   */

  def prop_con_split_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_con_split_10.primr_testfunc(state)
    val rulestate = prop_con_split_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop con split 2
   */

  def prop_con_split_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_con_split_20.primr_testfunc(state)
    val rulestate = prop_con_split_20.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * General case: prop con split
   *
   */

  val prop_con_split0 = Genrule.primr_cnfp(primr_mlem("con split", parsedvalue4334))

  /**
   * prop_con_split0 is the cnf-guarded form of the "con split" lemma rule, built by
   * Genrule.primr_cnfp. The test and application must both use it.
   */
  def prop_con_split_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_con_split0.primr_testfunc(state)
    val rulestate = prop_con_split0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction dnf
   * tries the conjunction rules on a conjunction
   */

  def prop_conjunction_dnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Alternatives are listed in a fixed order. For each of ss, tt, ts and st, the equ and rev
    // variants come before the plain one. ls and sl have no post normalisation.
    rfun_or_testexpr((e: Expr) => e.conp,
      List(prop_conjunction_ll_fun,
        prop_conjunction_ls_fun,
        prop_conjunction_sl_fun,
        prop_conjunction_ss_equ_fun,
        prop_conjunction_ss_rev_fun,
        prop_conjunction_ss_fun,
        prop_conjunction_tt_equ_fun,
        prop_conjunction_tt_rev_fun,
        prop_conjunction_tt_fun,
        prop_conjunction_tl_fun,
        prop_conjunction_lt_fun,
        prop_conjunction_ts_equ_fun,
        prop_conjunction_ts_rev_fun,
        prop_conjunction_ts_fun,
        prop_conjunction_st_equ_fun,
        prop_conjunction_st_rev_fun,
        prop_conjunction_st_fun))(x0)

  /**
   * rule schema: prop con-extract live
   *
   */

  def prop_con_extract_live[A](live_f : Tlrule[Tlseq,Tlseq], safe_f : A): Tlrule[Tlseq,Tlseq] =
    // Live extraction from a conjunction needs only one conjunct: the first branch tries lemma 1
    // with prop_con_live_1, the second lemma 2 with prop_con_live_2.
    r_set_name("con extract live",
      r_or2(r_seq2(s_apply(PropBasic.prop_con_lem_1, live_f), PropBasic.prop_con_live_1),
            r_seq2(s_apply(PropBasic.prop_con_lem_2, live_f), PropBasic.prop_con_live_2)))

  /**
   * rule schema: prop con-extract live ctxt
   *
   */

  def prop_con_extract_live_ctxt[A](live_f : Tlrule[Tlseq,Tlseq], safe_f : A): Tlrule[Tlseq,Tlseq] =
    // Context variant of prop_con_extract_live; the closing rules prop_con_live_1 and _2 are
    // shared with it.
    r_set_name("con extract live ctxt",
      r_or2(r_seq2(s_apply(PropBasic.prop_con_ctxtlem_1, live_f), PropBasic.prop_con_live_1),
            r_seq2(s_apply(PropBasic.prop_con_ctxtlem_2, live_f), PropBasic.prop_con_live_2)))

  /**
   * rule schema: prop con-extract safe
   *
   */

  def prop_con_extract_safe[A](live_f : A, safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Safe extraction needs both conjuncts. safe_f runs under lemma 1, then under lemma 2, and
    // prop_con_safe closes the result.
    r_set_name("con extract safe",
      r_seq2(r_seq2(s_apply(PropBasic.prop_con_lem_1, safe_f), s_apply(PropBasic.prop_con_lem_2, safe_f)), PropBasic.prop_con_safe))

  /**
   * rule schema: prop con-extract safe ctxt
   *
   */

  def prop_con_extract_safe_ctxt[A](live_f : A, safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Context variant of prop_con_extract_safe, with the same nesting order.
    r_set_name("con extract safe ctxt",
      r_seq2(r_seq2(s_apply(PropBasic.prop_con_ctxtlem_1, safe_f), s_apply(PropBasic.prop_con_ctxtlem_2, safe_f)), PropBasic.prop_con_safe))

  /**
   * rule: prop disjunction ll h
   */

  def prop_disjunction_ll_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_disjunction_ll_h0.primr_testfunc(state)
    val rulestate = prop_disjunction_ll_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction ll
   * post prop dis-norm cnf
   */

  def prop_disjunction_ll_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Disjunction rules mirror the conjunction ones: the post step is the CNF dis-norm, and tl and
    // lt use plain CNF normalisation.
    rfun_post2(prop_disjunction_ll_h_fun, prop_dis_norm_cnf_fun)(x0)

  /**
   * rule: prop disjunction ls
   */

  def prop_disjunction_ls_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_disjunction_ls0.primr_testfunc(state)
    val rulestate = prop_disjunction_ls0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction sl
   */

  def prop_disjunction_sl_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_disjunction_sl0.primr_testfunc(state)
    val rulestate = prop_disjunction_sl0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction ss h
   */

  def prop_disjunction_ss_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_disjunction_ss_h0.primr_testfunc(state)
    val rulestate = prop_disjunction_ss_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction ss
   * post prop dis-norm cnf
   */

  def prop_disjunction_ss_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_disjunction_ss_h_fun, prop_dis_norm_cnf_fun)(x0)

  /**
   * rule: prop disjunction tt h
   */

  def prop_disjunction_tt_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_disjunction_tt_h0.primr_testfunc(state)
    val rulestate = prop_disjunction_tt_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction tt
   * post prop dis-norm cnf
   */

  def prop_disjunction_tt_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_disjunction_tt_h_fun, prop_dis_norm_cnf_fun)(x0)

  /**
   * rule: prop disjunction tl h
   */

  def prop_disjunction_tl_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_disjunction_tl_h0.primr_testfunc(state)
    val rulestate = prop_disjunction_tl_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction tl
   * post norm cnf normalize
   */

  def prop_disjunction_tl_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_disjunction_tl_h_fun, Normalisation.norm_cnf_normalize_fun)(x0)

  /**
   * rule: prop disjunction lt h
   */

  def prop_disjunction_lt_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_disjunction_lt_h0.primr_testfunc(state)
    val rulestate = prop_disjunction_lt_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction lt
   * post norm cnf normalize
   */

  def prop_disjunction_lt_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_disjunction_lt_h_fun, Normalisation.norm_cnf_normalize_fun)(x0)

  /**
   * rule: prop disjunction ts h
   */

  def prop_disjunction_ts_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_disjunction_ts_h0.primr_testfunc(state)
    val rulestate = prop_disjunction_ts_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction ts
   * post prop dis-norm cnf
   */

  def prop_disjunction_ts_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_disjunction_ts_h_fun, prop_dis_norm_cnf_fun)(x0)

  /**
   * rule: prop disjunction st h
   */

  def prop_disjunction_st_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_disjunction_st_h0.primr_testfunc(state)
    val rulestate = prop_disjunction_st_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction st
   * post prop dis-norm cnf
   */

  def prop_disjunction_st_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_disjunction_st_h_fun, prop_dis_norm_cnf_fun)(x0)

  /**
   * rule: prop dis split 1
   */

  def prop_dis_split_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_dis_split_10.primr_testfunc(state)
    val rulestate = prop_dis_split_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop dis split 2
   */

  def prop_dis_split_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_dis_split_20.primr_testfunc(state)
    val rulestate = prop_dis_split_20.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * General case: prop dis split
   */

  val prop_dis_split0 = Genrule.primr_dnfp(primr_mlem("dis split", parsedvalue4348))

  /**
   * prop_dis_split0 is the dnf-guarded form of the "dis split" lemma rule, the dual of
   * prop_con_split0.
   */
  def prop_dis_split_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_dis_split0.primr_testfunc(state)
    val rulestate = prop_dis_split0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction cnf
   * tries the disjunction rules on a disjunction
   */

  def prop_disjunction_cnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Only a disjunction passes the test. This list has no equ or rev variants, so ss, tt, ts and
    // st each appear once.
    rfun_or_testexpr((e: Expr) => e.disp,
      List(prop_disjunction_ll_fun,
        prop_disjunction_ls_fun,
        prop_disjunction_sl_fun,
        prop_disjunction_ss_fun,
        prop_disjunction_tt_fun,
        prop_disjunction_tl_fun,
        prop_disjunction_lt_fun,
        prop_disjunction_ts_fun,
        prop_disjunction_st_fun))(x0)

  /**
   * rule schema: prop dis-extract live
   *
   */

  def prop_dis_extract_live[A](live_f : Tlrule[Tlseq,Tlseq], safe_f : A): Tlrule[Tlseq,Tlseq] =
    // Live extraction from a disjunction needs both disjuncts: live_f runs under lemma 1, then
    // lemma 2, and prop_dis_live closes. This mirrors con extract safe.
    r_set_name("dis extract live",
      r_seq2(r_seq2(s_apply(PropBasic.prop_dis_lem_1, live_f), s_apply(PropBasic.prop_dis_lem_2, live_f)), PropBasic.prop_dis_live))

  /**
   * rule schema: prop dis-extract live ctxt
   *
   */

  def prop_dis_extract_live_ctxt[A](live_f : Tlrule[Tlseq,Tlseq], safe_f : A): Tlrule[Tlseq,Tlseq] =
    r_set_name("dis extract live ctxt",
      r_seq2(r_seq2(s_apply(PropBasic.prop_dis_ctxtlem_1, live_f), s_apply(PropBasic.prop_dis_ctxtlem_2, live_f)), PropBasic.prop_dis_live))

  /**
   * rule schema: prop dis-extract safe
   *
   */

  def prop_dis_extract_safe[A](live_f : A, safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Safe extraction from a disjunction needs only one disjunct, tried through lemma 1, then
    // lemma 2.
    r_set_name("dis extract safe",
      r_or2(r_seq2(s_apply(PropBasic.prop_dis_lem_1, safe_f), PropBasic.prop_dis_safe_1),
            r_seq2(s_apply(PropBasic.prop_dis_lem_2, safe_f), PropBasic.prop_dis_safe_2)))

  /**
   * rule schema: prop dis-extract safe ctxt
   *
   */

  def prop_dis_extract_safe_ctxt[A](live_f : A, safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    r_set_name("dis extract safe ctxt",
      r_or2(r_seq2(s_apply(PropBasic.prop_dis_ctxtlem_1, safe_f), PropBasic.prop_dis_safe_1),
            r_seq2(s_apply(PropBasic.prop_dis_ctxtlem_2, safe_f), PropBasic.prop_dis_safe_2)))

  /**
   * rule: prop dis-norm cnf
   * post norm cnf normalize
   */

  def prop_dis_norm_cnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same shape as prop_con_norm_dnf_fun, but with CNF tests and lemmas; lemma 3 uses the
    // disjunction normaliser from PropSimp.
    rfun_post2(rfun_try_testexpr((e: Expr) => Normalisation.is_cnfexpr(e),
      Normalisation.norm_cnf_lem_1_fun(PropSimp.prop_simplify_fun) ::
        Normalisation.norm_cnf_lem_3_fun(PropSimp.prop_dis_norm_fun) :: Normalisation.norm_cnf_lem_4_fun(PropSimp.prop_simplify_fun) :: Nil),
      Normalisation.norm_cnf_normalize_fun)(x0)

  /**
   * rule: prop implication ll h
   */

  def prop_implication_ll_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_implication_ll_h0.primr_testfunc(state)
    val rulestate = prop_implication_ll_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication ll
   * post prop imp-norm cnf
   */

  def prop_implication_ll_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_implication_ll_h_fun, prop_imp_norm_cnf_fun)(x0)

  /**
   * rule: prop implication ls
   */

  def prop_implication_ls_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_implication_ls0.primr_testfunc(state)
    val rulestate = prop_implication_ls0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication sl
   */

  def prop_implication_sl_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_implication_sl0.primr_testfunc(state)
    val rulestate = prop_implication_sl0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication ss h
   */

  def prop_implication_ss_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_implication_ss_h0.primr_testfunc(state)
    val rulestate = prop_implication_ss_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication  ss
   * post prop imp-norm cnf
   ***/

  def prop_implication_ss_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_implication_ss_h_fun, prop_imp_norm_cnf_fun)(x0)

  /**
   * rule: prop implication tt h
   */

  def prop_implication_tt_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_implication_tt_h0.primr_testfunc(state)
    val rulestate = prop_implication_tt_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication tt
   * post prop imp-norm cnf
   */

  def prop_implication_tt_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_implication_tt_h_fun, prop_imp_norm_cnf_fun)(x0)

  /**
   * rule: prop implication tl h
   */

  def prop_implication_tl_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_implication_tl_h0.primr_testfunc(state)
    val rulestate = prop_implication_tl_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication tl
   * post Neg-Norm CNF
   */

  def prop_implication_tl_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_implication_tl_h_fun, prop_neg_norm_cnf_fun)(x0)

  /**
   * rule: prop implication lt h
   */

  def prop_implication_lt_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_implication_lt_h0.primr_testfunc(state)
    val rulestate = prop_implication_lt_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication lt
   * post norm cnf normalize
   */

  def prop_implication_lt_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_implication_lt_h_fun, Normalisation.norm_cnf_normalize_fun)(x0)

  /**
   * rule: prop implication ts h
   */

  def prop_implication_ts_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_implication_ts_h0.primr_testfunc(state)
    val rulestate = prop_implication_ts_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication ts
   * post prop imp-norm cnf
   */

  def prop_implication_ts_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_implication_ts_h_fun, prop_imp_norm_cnf_fun)(x0)

  /**
   * rule: prop implication st h
   */

  def prop_implication_st_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_implication_st_h0.primr_testfunc(state)
    val rulestate = prop_implication_st_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication st
   * post prop imp-norm cnf
   */

  def prop_implication_st_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prop_implication_st_h_fun, prop_imp_norm_cnf_fun)(x0)

  /**
   * rule: prop imp split 1
   *
   */

  def prop_imp_split_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_imp_split_10.primr_testfunc(state)
    val rulestate = prop_imp_split_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop imp split 2
   *
   */

  def prop_imp_split_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_imp_split_20.primr_testfunc(state)
    val rulestate = prop_imp_split_20.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop imp split new
   *
   */

  def prop_imp_split_new_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_imp_split_new0.primr_testfunc(state)
    val rulestate = prop_imp_split_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop imp split new 2
   *
   */

  def prop_imp_split_new_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_imp_split_new_20.primr_testfunc(state)
    val rulestate = prop_imp_split_new_20.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule schema: prop imp-extract live
   *
   */

  def prop_imp_extract_live(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Implication live extraction: safe_f goes on the antecedent side (lemma 1) and live_f on the
    // consequent side (lemma 2), then prop_imp_live closes.
    r_set_name("imp extract live",
      r_seq2(r_seq2(s_apply(PropBasic.prop_imp_lem_1, safe_f), s_apply(PropBasic.prop_imp_lem_2, live_f)), PropBasic.prop_imp_live))

  /**
   * rule schema: prop imp-extract live ctxt
   *
   */

  def prop_imp_extract_live_ctxt(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Context variant of prop_imp_extract_live, with the same live/safe placement.
    r_set_name("imp extract live ctxt",
      r_seq2(r_seq2(s_apply(PropBasic.prop_imp_ctxtlem_1, safe_f), s_apply(PropBasic.prop_imp_ctxtlem_2, live_f)), PropBasic.prop_imp_live))

  /**
   * rule schema: prop imp-extract safe
   *
   */

  def prop_imp_extract_safe(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Safe extraction from an implication succeeds through either side: live_f under lemma 1, or
    // safe_f under lemma 2.
    r_set_name("imp extract safe",
      r_or2(r_seq2(s_apply(PropBasic.prop_imp_lem_1, live_f), PropBasic.prop_imp_safe_1),
            r_seq2(s_apply(PropBasic.prop_imp_lem_2, safe_f), PropBasic.prop_imp_safe_2)))

  /**
   * rule schema: prop imp-extract safe ctxt
   *
   */

  def prop_imp_extract_safe_ctxt(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Context variant of prop_imp_extract_safe; keep the live_f/safe_f placement identical to it.
    r_set_name("imp extract safe ctxt",
      r_or2(r_seq2(s_apply(PropBasic.prop_imp_ctxtlem_1, live_f), PropBasic.prop_imp_safe_1),
            r_seq2(s_apply(PropBasic.prop_imp_ctxtlem_2, safe_f), PropBasic.prop_imp_safe_2)))

  /**
   * rule: prop imp-norm blck
   */

  def prop_imp_norm_blck_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // The trailing underscores turn the PropSimp methods into function values. The first
    // alternative applies simpn_not under disjunction lemma 1; the second normalises the whole
    // disjunction.
    rfun_try2(PropBasic.prop_dis_lem_1_fun(PropSimp.simpn_not_fun _), PropSimp.prop_dis_norm_fun _)(x0)

  /**
   * rule: prop imp-norm cnf
   * use prop imp-norm blck
   */

  def prop_imp_norm_cnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same CNF pipeline as prop_dis_norm_cnf_fun, except lemma 3 uses prop_imp_norm_blck_fun.
    rfun_post2(rfun_try_testexpr((e: Expr) => Normalisation.is_cnfexpr(e),
      Normalisation.norm_cnf_lem_1_fun(PropSimp.prop_simplify_fun) ::
        Normalisation.norm_cnf_lem_3_fun(prop_imp_norm_blck_fun) :: Normalisation.norm_cnf_lem_4_fun(PropSimp.prop_simplify_fun) :: Nil),
      Normalisation.norm_cnf_normalize_fun)(x0)

  // Descends with the lemma strategy, applies ruf and goes back up.
  def prop_ite_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      // mt carries the match from the descent; prims_upfun needs it to rebuild the outer state.
      val (downstate,mt) = prop_ite_lem_10.prims_downfun(state)
      val (downstate1,mt1) = (downstate, mt)
      val rulestate = ruf(downstate1)
      // The up step takes the original state, not downstate; passing downstate would rebuild
      // around the wrong sequent.
      val upstate = prop_ite_lem_10.prims_upfun(state, mt1, rulestate)
      upstate
    }

  def prop_ite_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The path-prefixed strategy is built once per call of this factory and then shared by every
    // state the returned function sees.
    val pstrat = StrategyFct.prims_path_prefix(List(1,0), prop_ite_lem_10)
    (state : Tlstate[Tlseq]) => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val (downstate1,mt1) = (downstate, mt)
      val rulestate = ruf(downstate1)
      val upstate = pstrat.prims_upfun(state, mt1, rulestate)
      upstate
    }
  }

  /**
   * The lemma vals are initialised in declaration order. The functions above read them only when
   * called, so calling any of them from a val initialiser placed earlier in this object would see
   * null.
   */
  val prop_ite_lem_10 = StrategyFct.prims_lem("ite lem 1", parsedvalue4365)

  def prop_ite_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate,mt) = prop_ite_lem_20.prims_downfun(state)
      val (downstate1,mt1) = (downstate, mt)
      val rulestate = ruf(downstate1)
      val upstate = prop_ite_lem_20.prims_upfun(state, mt1, rulestate)
      upstate
    }

  /**
   * Same shape as prop_ite_ctxtlem_1_fun; only the lemma and the first path element differ.
   */
  def prop_ite_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(2, 0), prop_ite_lem_20)
    (state : Tlstate[Tlseq]) => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val (downstate1,mt1) = (downstate, mt)
      val rulestate = ruf(downstate1)
      val upstate = pstrat.prims_upfun(state, mt1, rulestate)
      upstate
    }
  }

  /**
   * The same initialisation-order rule as for prop_ite_lem_10 applies to prop_ite_lem_2_fun and
   * prop_ite_ctxtlem_2_fun.
   */
  val prop_ite_lem_20 = StrategyFct.prims_lem("ite lem 2", parsedvalue4366)

  def prop_ite_lem_3_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate,mt) = prop_ite_lem_30.prims_downfun(state)
      val (downstate1,mt1) = (downstate, mt)
      val rulestate = ruf(downstate1)
      val upstate = prop_ite_lem_30.prims_upfun(state, mt1, rulestate)
      upstate
    }

  /**
   * Same shape as the other ctxtlem factories, with path List(3, 0) and lemma 3.
   */
  def prop_ite_ctxtlem_3_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(3, 0), prop_ite_lem_30)
    (state : Tlstate[Tlseq]) => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val (downstate1,mt1) = (downstate, mt)
      val rulestate = ruf(downstate1)
      val upstate = pstrat.prims_upfun(state, mt1, rulestate)
      upstate
    }
  }

  /**
   * The same initialisation-order rule applies to prop_ite_lem_3_fun and prop_ite_ctxtlem_3_fun.
   */
  val prop_ite_lem_30 = StrategyFct.prims_lem("ite lem 3", parsedvalue4367)

  /**
   * rule: prop ite true 1
   */

  val prop_ite_true_10 = primr_mlem("ite true 1", parsedvalue4368)

  def prop_ite_true_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_ite_true_10.primr_testfunc(state)
    val rulestate = prop_ite_true_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop ite false 1
   */

  val prop_ite_false_10 = primr_mlem("ite false 1", parsedvalue4369)

  def prop_ite_false_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_ite_false_10.primr_testfunc(state)
    val rulestate = prop_ite_false_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop ite to dis
   */

  val prop_ite_to_dis0 = primr_mlem("ite to dis", parsedvalue4370)

  def prop_ite_to_dis_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_ite_to_dis0.primr_testfunc(state)
    val rulestate = prop_ite_to_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop ite to con
   */

  val prop_ite_to_con0 = primr_mlem("ite to con", parsedvalue4371)

  def prop_ite_to_con_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_ite_to_con0.primr_testfunc(state)
    val rulestate = prop_ite_to_con0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop ite posneg
   * pre: atom tau condp, then prop simplifier ext inside ite lem 1;
   * then ite true 1 or ite false 1
   */

  def prop_ite_posneg_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Only the position reached by ite lem 1 gets the pre step. Within it, atom_tau_condp runs
    // before the extended simplifier. The main step then offers ite true 1 before ite false 1.
    rfun_pre2(
      prop_ite_lem_1_fun(rfun_seq2(Atom.atom_tau_condp_fun, PropSimp.prop_simplifier_ext_fun)),
      rfun_or2(prop_ite_true_1_fun, prop_ite_false_1_fun))(x0)

}
