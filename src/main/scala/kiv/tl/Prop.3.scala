package kiv.tl

import kiv.expr.Expr
import kiv.mvmatch.PatExpr
import kiv.parser.Parse
import kiv.signature.GlobalSig
import kiv.tl.Atom._
import kiv.tl.PropSimp._
import kiv.tl.Normalisation._
import kiv.tl.OperatorFct._
import kiv.tl.Genrule._
import kiv.tl.StrategyFct._
import kiv.tl.Param._
import kiv.util.Hashval

import PropBasic._

object Prop {
  /**
   * Each negation step is followed by the normaliser of the opposite form: dnf steps by
   * prop_neg_norm_cnf and cnf steps by prop_neg_norm_dnf. Keep this crosswise pairing when adding
   * a variant.
   */
  val prop_neg_step_dnf =
    r_post2(prop_neg_step_dnf_h, prop_neg_norm_cnf)
  val prop_neg_wstep_dnf =
    r_post2(prop_neg_wstep_dnf_h, prop_neg_norm_cnf)
  val prop_neg_step_cnf =
    r_post2(prop_neg_step_cnf_h, prop_neg_norm_dnf)
  val prop_neg_wstep_cnf =
    r_post2(prop_neg_wstep_cnf_h, prop_neg_norm_dnf)

  /**
   * The first pattern of each pair is the guard that is tested with tl_taup. The second is the
   * lemma the rule rewrites with.
   */
  private val parsedvalue4310: PatExpr = Parse.parse_patexpr("$Phi1 or $Phi2")
  private val parsedvalue4309: PatExpr = Parse.parse_patexpr("not ($Phi1 or $Phi2) <-> not $Phi1 and not $Phi2")
  private val parsedvalue4312: PatExpr = Parse.parse_patexpr("$Phi1 and $Phi2")
  private val parsedvalue4311: PatExpr = Parse.parse_patexpr("not ($Phi1 and $Phi2) <-> not $Phi1 or not $Phi2")

  /**
   * The split fires only when the negated disjunction is not tau. The result is then marked with
   * primr_cnfp.
   */
  val prop_not_split_dis0 =
    primr_cnfp(primr_pmlem("not split dis",
                           parsedvalue4309,
                           mksparam_tst(parsedvalue4310, ((phi: Expr) => (!phi.tl_taup())))))
  /**
   * This is the dual of the rule above. The negated conjunction must not be tau, and the result is
   * marked dnf rather than cnf.
   */
  val prop_not_split_con0 =
    primr_dnfp(primr_pmlem("not split con",
                           parsedvalue4311,
                           mksparam_tst(parsedvalue4312, ((phi: Expr) => (!phi.tl_taup())))))

  /**
   * This guard lets the block fire only on conjunctions.
   */
  val prop_con_norm_blck =
    r_or_testexpr((x: Expr) => x.conp, prop_con_norms)

  /**
   * is_dnfexpr guards the three lemma steps. norm_dnf_normalize then runs as the post step of
   * r_post2.
   */
  val prop_con_norm_dnf =
    r_post2(r_try_testexpr((x: Expr) => is_dnfexpr(x),
                           List(s_apply(norm_dnf_lem_1, prop_simplify),
                                s_apply(norm_dnf_lem_3, prop_con_norm_blck),
                                s_apply(norm_dnf_lem_4, prop_simplify))),
            norm_dnf_normalize)

  /**
   * Most conjunction cases post-normalise with prop_con_norm_dnf. Only tl and lt use the bare
   * norm_dnf_normalize.
   */
  val prop_conjunction_ll = r_post2(prop_conjunction_ll_h, prop_con_norm_dnf)
  val prop_conjunction_ss_equ = r_post2(prop_conjunction_ss_equ_h, prop_con_norm_dnf)
  val prop_conjunction_ss_rev = r_post2(prop_conjunction_ss_rev_h, prop_con_norm_dnf)
  val prop_conjunction_ss = r_post2(prop_conjunction_ss_h, prop_con_norm_dnf)
  val prop_conjunction_tt_equ = r_post2(prop_conjunction_tt_equ_h, prop_con_norm_dnf)
  val prop_conjunction_tt_rev = r_post2(prop_conjunction_tt_rev_h, prop_con_norm_dnf)
  val prop_conjunction_tt = r_post2(prop_conjunction_tt_h, prop_con_norm_dnf)
  val prop_conjunction_tl = r_post2(prop_conjunction_tl_h, norm_dnf_normalize)
  val prop_conjunction_lt = r_post2(prop_conjunction_lt_h, norm_dnf_normalize)
  val prop_conjunction_ts_equ = r_post2(prop_conjunction_ts_equ_h, prop_con_norm_dnf)
  val prop_conjunction_ts_rev = r_post2(prop_conjunction_ts_rev_h, prop_con_norm_dnf)
  val prop_conjunction_ts = r_post2(prop_conjunction_ts_h, prop_con_norm_dnf)
  val prop_conjunction_st_equ = r_post2(prop_conjunction_st_equ_h, prop_con_norm_dnf)
  val prop_conjunction_st_rev = r_post2(prop_conjunction_st_rev_h, prop_con_norm_dnf)
  val prop_conjunction_st = r_post2(prop_conjunction_st_h, prop_con_norm_dnf)
    
  /**
   * The _equ and _rev variants come before their general form, so list order decides which case is
   * tried first. The ls and sl cases are used as they stand, without a post step here.
   */
  val prop_conjunction_dnf =
    r_set_name("con dnf",
               r_or_testexpr((x: Expr) => x.conp,
                             List(prop_conjunction_ll, prop_conjunction_ls, prop_conjunction_sl,
                                  prop_conjunction_ss_equ, prop_conjunction_ss_rev, prop_conjunction_ss,
                                  prop_conjunction_tt_equ, prop_conjunction_tt_rev, prop_conjunction_tt,
                                  prop_conjunction_tl, prop_conjunction_lt,
                                  prop_conjunction_ts_equ, prop_conjunction_ts_rev, prop_conjunction_ts,
                                  prop_conjunction_st_equ, prop_conjunction_st_rev, prop_conjunction_st)))

  private val parsedvalue4331: PatExpr = Parse.parse_patexpr("$Phi1 or $Phi2")
  private val parsedvalue4330: PatExpr = Parse.parse_patexpr("($Phi1 or $Phi2) and $Psi <-> $Phi1 and $Psi or $Phi2 and $Psi")
  private val parsedvalue4333: PatExpr = Parse.parse_patexpr("$Phi1 or $Phi2")
  private val parsedvalue4332: PatExpr = Parse.parse_patexpr("$Psi and ($Phi1 or $Phi2) <-> $Psi and $Phi1 or $Psi and $Phi2")

  /**
   * Split 1 distributes a left disjunction and split 2 a right one. For example, (a or b) and c
   * becomes a and c or b and c. Only the disjunction is checked with tl_taup, not $Psi.
   */
  val prop_con_split_10 =
    primr_dnfp(primr_pmlem( "con split 1",
                            parsedvalue4330,
                            mksparam_tst(parsedvalue4331, ((phi: Expr) => (!phi.tl_taup())))))
  val prop_con_split_20 =
    primr_dnfp(primr_pmlem("con split 2",
                           parsedvalue4332,
                           mksparam_tst(parsedvalue4333, ((phi: Expr) => (!phi.tl_taup())))))

  /**
   * This mirrors prop_con_norm_dnf for cnf and uses prop_dis_norm as the middle step.
   */
  val prop_dis_norm_cnf =
    r_post2(r_try_testexpr((x: Expr) => is_cnfexpr(x),
                           List(s_apply(norm_cnf_lem_1, prop_simplify),
                                s_apply(norm_cnf_lem_3, prop_dis_norm),
                                s_apply(norm_cnf_lem_4, prop_simplify))),
            norm_cnf_normalize)

  val prop_disjunction_ll = r_post2(prop_disjunction_ll_h, prop_dis_norm_cnf)
  val prop_disjunction_ss = r_post2(prop_disjunction_ss_h, prop_dis_norm_cnf)
  val prop_disjunction_tt = r_post2(prop_disjunction_tt_h, prop_dis_norm_cnf)
  /**
   * As with conjunction, the tl and lt cases only run the plain cnf normaliser.
   */
  val prop_disjunction_tl = r_post2(prop_disjunction_tl_h, norm_cnf_normalize)
  val prop_disjunction_lt = r_post2(prop_disjunction_lt_h, norm_cnf_normalize)
  val prop_disjunction_ts = r_post2(prop_disjunction_ts_h, prop_dis_norm_cnf)
  val prop_disjunction_st = r_post2(prop_disjunction_st_h, prop_dis_norm_cnf)

  val prop_disjunction_cnf =
    r_or_testexpr((x: Expr) => x.disp, List(prop_disjunction_ll, prop_disjunction_ls, prop_disjunction_sl,
                                            prop_disjunction_ss,
                                            prop_disjunction_tt, prop_disjunction_tl, prop_disjunction_lt,
                                            prop_disjunction_ts,
                                            prop_disjunction_st))

  private val parsedvalue4345: PatExpr = Parse.parse_patexpr("$Phi1 and $Phi2")

  val prop_dis_split_10 =
    primr_cnfp(primr_pmlem("dis split 1",
                           parsedvalue4344,
                           mksparam_tst(parsedvalue4345, ((phi: Expr) => (!phi.tl_taup())))))
  val prop_dis_split_20 =
    primr_cnfp(primr_pmlem("dis split 2",
                           parsedvalue4346,
                           mksparam_tst(parsedvalue4347, ((phi: Expr) => (!phi.tl_taup())))))

  val prop_imp_norm_cnf =
    r_post2(r_try_testexpr((x: Expr) => is_cnfexpr(x),
                           List(s_apply(norm_cnf_lem_1, prop_simplify),
                                s_apply(norm_cnf_lem_3, prop_imp_norm_blck),
                                s_apply(norm_cnf_lem_4, prop_simplify))),
            norm_cnf_normalize)

  val prop_implication_ll = r_post2(prop_implication_ll_h, prop_imp_norm_cnf)
  val prop_implication_ss = r_post2(prop_implication_ss_h, prop_imp_norm_cnf)
  val prop_implication_tt = r_post2(prop_implication_tt_h, prop_imp_norm_cnf)
  /**
   * implication tl post-normalises with prop_neg_norm_cnf. Every other implication case uses
   * prop_imp_norm_cnf or norm_cnf_normalize.
   */
  val prop_implication_tl = r_post2(prop_implication_tl_h, prop_neg_norm_cnf)
  val prop_implication_lt = r_post2(prop_implication_lt_h, norm_cnf_normalize)
  val prop_implication_ts = r_post2(prop_implication_ts_h, prop_imp_norm_cnf)
  val prop_implication_st = r_post2(prop_implication_st_h, prop_imp_norm_cnf)

  val prop_imp_split_10 =
    primr_cnfp(primr_pmlem("imp split 1",
                           parsedvalue4358,
                           mksparam_tst(parsedvalue4359, ((phi: Expr) => (!phi.tl_taup())))))
  val prop_imp_split_20 =
    primr_cnfp(primr_pmlem("imp split 2",
                           parsedvalue4360,
                           mksparam_tst(parsedvalue4361, ((phi: Expr) => (!phi.tl_taup())))))
  /**
   * Unlike the split rules above, these two carry no cnf/dnf mark of their own. prop_imp_split
   * adds the dnf mark for both.
   */
  val prop_imp_split_new0 =
    primr_pmlem("imp dnf",
                parsedvalue4362,
                mksparam_tst(parsedvalue4363, ((phi: Expr) => (!phi.tl_taup()))))
  /**
   * This fires only when $Phi is tau and $Psi is not.
   */
  val prop_imp_split_new_20 =
    primr_pmlem("imp dnf",
                parsedvalue4364,
                sparam_and(sparam_tau(GlobalSig.bigphimv),
                           mksparam_tst(GlobalSig.bigpsimv, ((phi: Expr) => (!phi.tl_taup())))))
  val prop_imp_split =
    // The tau-guarded new_2 is tried before the general form.
    r_dnfp(r_or2(prop_imp_split_new_2, prop_imp_split_new))

  /**
   * This rule rewrites an if-then-else with condition false to its else branch $Psi2.
   */
  private val parsedvalue4369: PatExpr = Parse.parse_patexpr("(false :: $Psi1; $Psi2) <-> $Psi2")
  val prop_ite_false_10 =
    primr_mlem("ite false 1", parsedvalue4369)
  // the primitive rule as a Tlrule with one result that is applied on demand
  val prop_ite_false_1: Tlrule[Tlseq, Tlseq] =
    new Tlrule[Tlseq, Tlseq](prop_ite_false_10.primr_hash, prop_ite_false_10.primr_name,
                             (state: Tlstate[Tlseq]) => {
                               val rulearg = prop_ite_false_10.primr_testfunc(state)
                               List((prop_ite_false_10.primr_name,
                                     () => prop_ite_false_10.primr_appfunc(state, rulearg)))
                             })
  private val parsedvalue4370: PatExpr =
    Parse.parse_patexpr("($Phi :: $Psi1; $Psi2) <-> $Phi and $Psi1 or not $Phi and $Psi2")
  val prop_ite_to_dis0 =
    primr_mlem("ite to dis", parsedvalue4370)
  /**
   * This is built the same way as prop_ite_false_1.
   */
  val prop_ite_to_dis: Tlrule[Tlseq, Tlseq] =
    new Tlrule[Tlseq, Tlseq](prop_ite_to_dis0.primr_hash, prop_ite_to_dis0.primr_name,
                             (state: Tlstate[Tlseq]) => {
                               val rulearg = prop_ite_to_dis0.primr_testfunc(state)
                               List((prop_ite_to_dis0.primr_name,
                                     () => prop_ite_to_dis0.primr_appfunc(state, rulearg)))
                             })
  private val parsedvalue4371: PatExpr =
    // For example, (c :: p; q) becomes (c -> p) and (not c -> q). The condition appears twice,
    // once negated.
    Parse.parse_patexpr("($Phi :: $Psi1; $Psi2) <-> ($Phi -> $Psi1) and (not $Phi -> $Psi2)")
  val prop_ite_to_con0 =
    primr_mlem("ite to con", parsedvalue4371)
  /**
   * This is built the same way as prop_ite_false_1.
   */
  val prop_ite_to_con: Tlrule[Tlseq, Tlseq] =
    new Tlrule[Tlseq, Tlseq](prop_ite_to_con0.primr_hash, prop_ite_to_con0.primr_name,
                             (state: Tlstate[Tlseq]) => {
                               val rulearg = prop_ite_to_con0.primr_testfunc(state)
                               List((prop_ite_to_con0.primr_name,
                                     () => prop_ite_to_con0.primr_appfunc(state, rulearg)))
                             })
  /**
   * The condition is first simplified through prop_ite_lem_1. Only after that are the true and
   * false cases tried.
   */
  val prop_ite_posneg =
    r_set_hash(Hashval.hashval_ite,
               r_pre2(s_apply(prop_ite_lem_1, r_seq2(atom_tau_condp, prop_simplifier_ext)),
                      r_or2(prop_ite_true_1, prop_ite_false_1)))


  /**
   * This searches conjunctions for a false conjunct.
   */
  val prop_cons_false = s_traverse(prop_con_traverse, prop_con_false)

  val prop_ant_false   = r_or2(prop_not_false, prop_imp_false_1)
  /**
   * A false conjunct is searched for inside the antecedent before the direct antecedent-false
   * rules are tried.
   */
  val prop_false_l     = r_seq2(prop_ant_lem(prop_cons_false), prop_ant_false) 

  val prop_diss_true   = s_traverse(prop_dis_traverse, prop_dis_true)

  /**
   * Both sides are true, so the rule only matches the formula true itself.
   */
  private val parsedvalue4372: PatExpr = Parse.parse_patexpr("true <-> true")
  val prop_truep0 = primr_mlem("truep", parsedvalue4372)
  val prop_truep: Tlrule[Tlseq, Tlseq] =
    new Tlrule[Tlseq, Tlseq](prop_truep0.primr_hash, prop_truep0.primr_name,
                             (state: Tlstate[Tlseq]) => {
                               val rulearg = prop_truep0.primr_testfunc(state)
                               List((prop_truep0.primr_name,
                                     () => prop_truep0.primr_appfunc(state, rulearg)))
                             })

  val prop_suc_true    = r_or2(prop_truep, prop_imp_true_2)
  /**
   * This is the dual of prop_false_l: a true disjunct is searched for in the succedent first.
   */
  val prop_true_r      = r_seq2(prop_suc_lem(prop_diss_true), prop_suc_true)

  /**
   * Each case split gets its own name. Both "imp split cases" and "imp split" belong to
   * implication.
   */
  val prop_complex_case = r_set_name("con split cases", prop_con_split) ::
                          r_set_name("dis split cases", prop_dis_split) ::
                          r_set_name("imp split cases", prop_imp_split) ::
                          r_set_name("imp split",       prop_imp_split_new) :: Nil

  /**
   * This list must stay parallel to prop_complex_simp_funs: the same hash and the same case at
   * each position. Entries are grouped not, con, dis, imp.
   */
  val prop_complex_simps =
    List(r_to_nhr(Hashval.hashval_not, "negation last dnf", prop_neg_last_dnf),
         r_to_nhr(Hashval.hashval_not, "negation step dnf", prop_neg_step_dnf),
         r_to_nhr(Hashval.hashval_not, "negation wstep dnf", prop_neg_wstep_dnf),
         r_to_nhr(Hashval.hashval_not, "negation last cnf", prop_neg_last_cnf),
         r_to_nhr(Hashval.hashval_not, "negation step cnf", prop_neg_step_cnf),
         r_to_nhr(Hashval.hashval_not, "negation wstep cnf", prop_neg_wstep_cnf),
         r_to_nhr(Hashval.hashval_con, "conjunction ll", prop_conjunction_ll),
         r_to_nhr(Hashval.hashval_con, "conjunction ls", prop_conjunction_ls),
         r_to_nhr(Hashval.hashval_con, "conjunction sl", prop_conjunction_sl),
         r_to_nhr(Hashval.hashval_con, "conjunction ss", prop_conjunction_ss),
         r_to_nhr(Hashval.hashval_con, "conjunction tt", prop_conjunction_tt),
         r_to_nhr(Hashval.hashval_con, "conjunction tl", prop_conjunction_tl),
         r_to_nhr(Hashval.hashval_con, "conjunction lt", prop_conjunction_lt),
         r_to_nhr(Hashval.hashval_con, "conjunction ts", prop_conjunction_ts),
         r_to_nhr(Hashval.hashval_con, "conjunction st", prop_conjunction_st),
         r_to_nhr(Hashval.hashval_dis, "disjunction ll", prop_disjunction_ll),
         r_to_nhr(Hashval.hashval_dis, "disjunction ls", prop_disjunction_ls),
         r_to_nhr(Hashval.hashval_dis, "disjunction sl", prop_disjunction_sl),
         r_to_nhr(Hashval.hashval_dis, "disjunction ss", prop_disjunction_ss),
         r_to_nhr(Hashval.hashval_dis, "disjunction tt", prop_disjunction_tt),
         r_to_nhr(Hashval.hashval_dis, "disjunction tl", prop_disjunction_tl),
         r_to_nhr(Hashval.hashval_dis, "disjunction lt", prop_disjunction_lt),
         r_to_nhr(Hashval.hashval_dis, "disjunction ts", prop_disjunction_ts),
         r_to_nhr(Hashval.hashval_dis, "disjunction st", prop_disjunction_st),
         r_to_nhr(Hashval.hashval_imp, "implication ll", prop_implication_ll),
         r_to_nhr(Hashval.hashval_imp, "implication ls", prop_implication_ls),
         r_to_nhr(Hashval.hashval_imp, "implication sl", prop_implication_sl),
         r_to_nhr(Hashval.hashval_imp, "implication ss", prop_implication_ss),
         r_to_nhr(Hashval.hashval_imp, "implication tt", prop_implication_tt),
         r_to_nhr(Hashval.hashval_imp, "implication tl", prop_implication_tl),
         r_to_nhr(Hashval.hashval_imp, "implication lt", prop_implication_lt),
         r_to_nhr(Hashval.hashval_imp, "implication ts", prop_implication_ts),
         r_to_nhr(Hashval.hashval_imp, "implication st", prop_implication_st))
  /**
   * These are the function forms of prop_complex_simps, in the same order and with the same
   * hashes. Change both lists together.
   */
  val prop_complex_simp_funs: List[(Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq]))] =
   List((Hashval.hashval_not, prop_neg_last_dnf_fun _),
        (Hashval.hashval_not, prop_neg_step_dnf_fun _),
        (Hashval.hashval_not, prop_neg_wstep_dnf_fun _),
        (Hashval.hashval_not, prop_neg_last_cnf_fun _),
        (Hashval.hashval_not, prop_neg_step_cnf_fun _),
        (Hashval.hashval_not, prop_neg_wstep_cnf_fun _),
        (Hashval.hashval_con, prop_conjunction_ll_fun _),
        (Hashval.hashval_con, prop_conjunction_ls_fun _),
        (Hashval.hashval_con, prop_conjunction_sl_fun _),
        (Hashval.hashval_con, prop_conjunction_ss_fun _),
        (Hashval.hashval_con, prop_conjunction_tt_fun _),
        (Hashval.hashval_con, prop_conjunction_tl_fun _),
        (Hashval.hashval_con, prop_conjunction_lt_fun _),
        (Hashval.hashval_con, prop_conjunction_ts_fun _),
        (Hashval.hashval_con, prop_conjunction_st_fun _),
        (Hashval.hashval_dis, prop_disjunction_ll_fun _),
        (Hashval.hashval_dis, prop_disjunction_ls_fun _),
        (Hashval.hashval_dis, prop_disjunction_sl_fun _),
        (Hashval.hashval_dis, prop_disjunction_ss_fun _),
        (Hashval.hashval_dis, prop_disjunction_tt_fun _),
        (Hashval.hashval_dis, prop_disjunction_tl_fun _),
        (Hashval.hashval_dis, prop_disjunction_lt_fun _),
        (Hashval.hashval_dis, prop_disjunction_ts_fun _),
        (Hashval.hashval_dis, prop_disjunction_st_fun _),
        (Hashval.hashval_imp, prop_implication_ll_fun _),
        (Hashval.hashval_imp, prop_implication_ls_fun _),
        (Hashval.hashval_imp, prop_implication_sl_fun _),
        (Hashval.hashval_imp, prop_implication_ss_fun _),
        (Hashval.hashval_imp, prop_implication_tt_fun _),
        (Hashval.hashval_imp, prop_implication_tl_fun _),
        (Hashval.hashval_imp, prop_implication_lt_fun _),
        (Hashval.hashval_imp, prop_implication_ts_fun _),
        (Hashval.hashval_imp, prop_implication_st_fun _))

  /**
   * This list is parallel to prop_split_funs in both order and hash.
   */
  val prop_splits =
    List(r_to_nhr(Hashval.hashval_not, "not split con", prop_not_split_con),
         r_to_nhr(Hashval.hashval_not, "not split dis", prop_not_split_dis),
         r_to_nhr(Hashval.hashval_con, "con split 1", prop_con_split_1),
         r_to_nhr(Hashval.hashval_con, "con split 2", prop_con_split_2),
         r_to_nhr(Hashval.hashval_dis, "dis split 1", prop_dis_split_1),
         r_to_nhr(Hashval.hashval_dis, "dis split 2", prop_dis_split_2),
         r_to_nhr(Hashval.hashval_imp, "imp split 1", prop_imp_split_1),
         r_to_nhr(Hashval.hashval_imp, "imp split 2", prop_imp_split_2))
  /**
   * These are the function forms of prop_splits. Keep them position for position with that list.
   */
  val prop_split_funs: List[(Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq]))] =
    List((Hashval.hashval_not, prop_not_split_con_fun _),
         (Hashval.hashval_not, prop_not_split_dis_fun _),
         (Hashval.hashval_con, prop_con_split_1_fun _),
         (Hashval.hashval_con, prop_con_split_2_fun _),
         (Hashval.hashval_dis, prop_dis_split_1_fun _),
         (Hashval.hashval_dis, prop_dis_split_2_fun _),
         (Hashval.hashval_imp, prop_imp_split_1_fun _),
         (Hashval.hashval_imp, prop_imp_split_2_fun _))
  val prop_split = r_or(prop_splits)
  /**
   * The plain simplifications come before the splits.
   */
  val prop_split_plus = r_or(prop_simps ::: prop_splits)

  val prop_cases = List(prop_con_split, prop_dis_split, prop_imp_split)

  /**
   * All four extract lists keep the order not, con, dis, imp. The _ctxt lists follow the same
   * order.
   */
  val prop_extract_lives = List(prop_not_extract_live _, prop_con_extract_live _,
                                prop_dis_extract_live _, prop_imp_extract_live _)
  val prop_extract_lives_ctxt = List(prop_not_extract_live_ctxt _, prop_con_extract_live_ctxt _,
                                     prop_dis_extract_live_ctxt _, prop_imp_extract_live_ctxt _)
  val prop_extract_safes = List(prop_not_extract_safe _, prop_con_extract_safe _,
                                prop_dis_extract_safe _, prop_imp_extract_safe _)
  val prop_extract_safes_ctxt = List(prop_not_extract_safe_ctxt _, prop_con_extract_safe_ctxt _,
                                     prop_dis_extract_safe_ctxt _, prop_imp_extract_safe_ctxt _)

  val prop_weaken = r_or2(prop_weaken_true, prop_weaken_false)

  /**
   * Disjunctions are traversed first, and the conjunctions inside them are reached before the
   * rewrite. prop_con_dis_mult swaps these roles.
   */
  val prop_dis_con_mult =
    s_traverse(prop_dis_traverse, s_traverse_pre(prop_con_traverse, r_or2(prop_dis_con_1, prop_dis_con_2)))
  val prop_con_dis_mult =
    s_traverse(prop_con_traverse, s_traverse_pre(prop_dis_traverse, r_or2(prop_con_dis_1, prop_con_dis_2)))

  /**
   * The first disjunct is weakened before dis false is tried. Variant 2 does the same for the
   * second disjunct.
   */
  val prop_weaken_dis_false_1 =
    r_strengthenp(r_seq2(s_apply(prop_dis_lem_1, prop_weaken), prop_dis_false_1))
  val prop_weaken_dis_false_2 =
    r_strengthenp(r_seq2(s_apply(prop_dis_lem_2, prop_weaken), prop_dis_false_2))

  /**
   * This is the function form of the dnf negation normaliser, with simpn_not_fun as the inner
   * step.
   */
  def prop_neg_norm_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    norm_dnf_lem_3_fun(simpn_not_fun _)(x0)

  def prop_neg_norm_cnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    norm_cnf_lem_3_fun(simpn_not_fun _)(x0)

  /**
   * Unlike the Tlrule wrappers, this runs the test and the application at once, with nothing
   * deferred.
   */
  def prop_neg_last_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_neg_last_dnf0.primr_testfunc(state)
    val rulestate = prop_neg_last_dnf0.primr_appfunc(state, rulearg)
    rulestate
  }
}
