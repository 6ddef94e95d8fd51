package kiv.tl

import kiv.signature.GlobalSig
import kiv.tl.Normalisation._
import kiv.tl.PropSimp._
import kiv.tl.OperatorFct._
import kiv.tl.StrategyFct._
import kiv.tl.Genrule._
import kiv.tl.Param._
import kiv.tl.PropBasic._
import kiv.util.Hashval

import kiv.util.Basicfuns._
import kiv.parser.Parse.parse_patexpr

object Prop {

   /**
    * Simplifies a negation through norm_cnf_lem_3. It is used after implication tl, the only
    * result here that puts "not $blck1" into the block slot.
    */
   val prop_neg_norm_cnf = s_apply(norm_cnf_lem_3, simpn_not)

   val prop_con_split0 = primr_cnfp(primr_mlem("con split", parsedvalue4334))
   /**
    * The test function runs as soon as the rule is queried, so a failed match fails the rule
    * before any alternative exists. The rewrite itself waits in the thunk until that single
    * alternative is picked. Every Tlrule below is built the same way.
    */
   val prop_con_split = new Tlrule(prop_con_split0.primr_hash, prop_con_split0.primr_name, state => {val rulearg = prop_con_split0.primr_testfunc(state); List((prop_con_split0.primr_name, () => prop_con_split0.primr_appfunc(state, rulearg)))})

   /**
    * In the rule names, l stands for the "false, not last" form, s for a step with \W and t for a
    * step with \X. The sparam_and arguments follow the operand order, first $tau1, then $tau2.
    */
   val prop_disjunction_ll_h0 = primr_pmlem("disjunction ll",
                                            parse_patexpr("""       tl-cnf($tau1, false, not last)
                 or tl-cnf($tau2, false, not last)
             <-> tl-cnf($tau1 or $tau2, false, not last)"""),
                                                             sparam_and(sparam_lst(GlobalSig.tau1mv), sparam_lst(GlobalSig.tau2mv)))
   val prop_disjunction_ll_h = new Tlrule(prop_disjunction_ll_h0.primr_hash, prop_disjunction_ll_h0.primr_name, state => {val rulearg = prop_disjunction_ll_h0.primr_testfunc(state); List((prop_disjunction_ll_h0.primr_name, () => prop_disjunction_ll_h0.primr_appfunc(state, rulearg)))})

   /**
    * Combined cnf results are normalised again with prop_dis_norm_cnf. The ls and sl rules skip
    * this step because their result is just true.
    */
   val prop_disjunction_ll = r_post2(prop_disjunction_ll_h, prop_dis_norm_cnf)

   /**
    * A last-only disjunct together with a step disjunct makes the whole disjunction true, so
    * nothing remains to normalise.
    */
   val prop_disjunction_ls0 = primr_pmlem("disjunction ls",
                                          parse_patexpr("""       tl-cnf($tau1, false, not last)
                 or tl-cnf($tau2, $blck2, \W $Phi2)
             <-> true"""),
                                                             sparam_and(sparam_lst(GlobalSig.tau1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_disjunction_ls = new Tlrule(prop_disjunction_ls0.primr_hash, prop_disjunction_ls0.primr_name, state => {val rulearg = prop_disjunction_ls0.primr_testfunc(state); List((prop_disjunction_ls0.primr_name, () => prop_disjunction_ls0.primr_appfunc(state, rulearg)))})

   val prop_disjunction_sl0 = primr_pmlem("disjunction sl",
                                          parse_patexpr("""       tl-cnf($tau1, $blck1, \W $Phi1)
                 or tl-cnf($tau2, false, not last)
             <-> true"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_lst(GlobalSig.tau2mv)))
   val prop_disjunction_sl = new Tlrule(prop_disjunction_sl0.primr_hash, prop_disjunction_sl0.primr_name, state => {val rulearg = prop_disjunction_sl0.primr_testfunc(state); List((prop_disjunction_sl0.primr_name, () => prop_disjunction_sl0.primr_appfunc(state, rulearg)))})

   /**
    * $blck2 moves into the first argument while $blck1 stays as the block. Swapping the operands
    * therefore changes the shape of the result even though "or" is symmetric.
    */
   val prop_disjunction_ss_h0 = primr_pmlem("disjunction ss",
                                            parse_patexpr("""       tl-cnf($tau1, $blck1, \W $Phi1)
                 or tl-cnf($tau2, $blck2, \W $Phi2)
             <-> tl-cnf($tau1 or $tau2 or $blck2,
                        $blck1, \W ($Phi1 or $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_disjunction_ss_h = new Tlrule(prop_disjunction_ss_h0.primr_hash, prop_disjunction_ss_h0.primr_name, state => {val rulearg = prop_disjunction_ss_h0.primr_testfunc(state); List((prop_disjunction_ss_h0.primr_name, () => prop_disjunction_ss_h0.primr_appfunc(state, rulearg)))})

   val prop_disjunction_ss = r_post2(prop_disjunction_ss_h, prop_dis_norm_cnf)

   /**
    * The result keeps \X only when both sides use \X. If either side is \W (ss, ts, st), the
    * result is \W.
    */
   val prop_disjunction_tt_h0 = primr_pmlem("disjunction tt",
                                            parse_patexpr("""       tl-cnf($tau1, $blck1, \X $Phi1)
                 or tl-cnf($tau2, $blck2, \X $Phi2)
             <-> tl-cnf($tau1 or $tau2 or $blck2,
                     $blck1, \X ($Phi1 or $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_disjunction_tt_h = new Tlrule(prop_disjunction_tt_h0.primr_hash, prop_disjunction_tt_h0.primr_name, state => {val rulearg = prop_disjunction_tt_h0.primr_testfunc(state); List((prop_disjunction_tt_h0.primr_name, () => prop_disjunction_tt_h0.primr_appfunc(state, rulearg)))})

   val prop_disjunction_tt = r_post2(prop_disjunction_tt_h, prop_dis_norm_cnf)

   /**
    * The step side is matched with false_op instead of blck1mv. \X $Phi1 is dropped, and "not
    * last" takes its place.
    */
   val prop_disjunction_tl_h0 = primr_pmlem("disjunction tl",
                                            parse_patexpr("""       tl-cnf($tau1, $blck1, \X $Phi1)
                 or tl-cnf($tau2, false, not last)
             <-> tl-cnf($tau1 or $tau2, $blck1, not last)"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.false_op), sparam_lst(GlobalSig.tau2mv)))
   val prop_disjunction_tl_h = new Tlrule(prop_disjunction_tl_h0.primr_hash, prop_disjunction_tl_h0.primr_name, state => {val rulearg = prop_disjunction_tl_h0.primr_testfunc(state); List((prop_disjunction_tl_h0.primr_name, () => prop_disjunction_tl_h0.primr_appfunc(state, rulearg)))})

   /**
    * The mixed tl and lt results are normalised with norm_cnf_normalize instead of
    * prop_dis_norm_cnf.
    */
   val prop_disjunction_tl = r_post2(prop_disjunction_tl_h, norm_cnf_normalize)

   val prop_disjunction_lt_h0 = primr_pmlem("disjunction lt",
                                            parse_patexpr("""       tl-cnf($tau1, false, not last)
                 or tl-cnf($tau2, $blck2, \X $Phi2)
             <-> tl-cnf($tau1 or $tau2, $blck2, not last)"""),
                                                             sparam_and(sparam_lst(GlobalSig.tau1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.false_op)))
   val prop_disjunction_lt_h = new Tlrule(prop_disjunction_lt_h0.primr_hash, prop_disjunction_lt_h0.primr_name, state => {val rulearg = prop_disjunction_lt_h0.primr_testfunc(state); List((prop_disjunction_lt_h0.primr_name, () => prop_disjunction_lt_h0.primr_appfunc(state, rulearg)))})

   val prop_disjunction_lt = r_post2(prop_disjunction_lt_h, norm_cnf_normalize)

   val prop_disjunction_ts_h0 = primr_pmlem("disjunction ts",
                                            parse_patexpr("""       tl-cnf($tau1, $blck1, \X $Phi1)
                 or tl-cnf($tau2, $blck2, \W $Phi2)
             <-> tl-cnf($tau1 or $tau2 or $blck2,
                     $blck1, \W ($Phi1 or $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_disjunction_ts_h = new Tlrule(prop_disjunction_ts_h0.primr_hash, prop_disjunction_ts_h0.primr_name, state => {val rulearg = prop_disjunction_ts_h0.primr_testfunc(state); List((prop_disjunction_ts_h0.primr_name, () => prop_disjunction_ts_h0.primr_appfunc(state, rulearg)))})

   val prop_disjunction_ts = r_post2(prop_disjunction_ts_h, prop_dis_norm_cnf)

   val prop_disjunction_st_h0 = primr_pmlem("disjunction st",
                                            parse_patexpr("""       tl-cnf($tau1, $blck1, \W $Phi1)
                 or tl-cnf($tau2, $blck2, \X $Phi2)
             <-> tl-cnf($tau1 or $tau2 or $blck2,
                     $blck1, \W ($Phi1 or $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_disjunction_st_h = new Tlrule(prop_disjunction_st_h0.primr_hash, prop_disjunction_st_h0.primr_name, state => {val rulearg = prop_disjunction_st_h0.primr_testfunc(state); List((prop_disjunction_st_h0.primr_name, () => prop_disjunction_st_h0.primr_appfunc(state, rulearg)))})

   val prop_disjunction_st = r_post2(prop_disjunction_st_h, prop_dis_norm_cnf)

   /**
    * The two split rules distribute "or" over "and". The first matches the conjunction left of the
    * "or", the second matches it on the right.
    */
   private val parsedvalue4345 = parse_patexpr("$Phi1 and $Phi2")
   private val parsedvalue4344 = parse_patexpr("$Phi1 and $Phi2 or $Psi <-> ($Phi1 or $Psi) and ($Phi2 or $Psi)")

   val prop_dis_split_1 = new Tlrule(prop_dis_split_10.primr_hash, prop_dis_split_10.primr_name, state => {val rulearg = prop_dis_split_10.primr_testfunc(state); List((prop_dis_split_10.primr_name, () => prop_dis_split_10.primr_appfunc(state, rulearg)))})

   private val parsedvalue4347 = parse_patexpr("$Phi1 and $Phi2")
   private val parsedvalue4346 = parse_patexpr("$Psi or $Phi1 and $Phi2 <-> ($Psi or $Phi1) and ($Psi or $Phi2)")

   val prop_dis_split_2 = new Tlrule(prop_dis_split_20.primr_hash, prop_dis_split_20.primr_name, state => {val rulearg = prop_dis_split_20.primr_testfunc(state); List((prop_dis_split_20.primr_name, () => prop_dis_split_20.primr_appfunc(state, rulearg)))})

   /**
    * The lemma rewrites a disjunction to itself, so anything this rule changes comes from the
    * primr_dnfp wrapper.
    */
   val prop_dis_split0 = primr_dnfp(primr_mlem("dis split", parse_patexpr("$Phi1 or $Phi2 <-> $Phi1 or $Phi2")))
   val prop_dis_split = new Tlrule(prop_dis_split0.primr_hash, prop_dis_split0.primr_name, state => {val rulearg = prop_dis_split0.primr_testfunc(state); List((prop_dis_split0.primr_name, () => prop_dis_split0.primr_appfunc(state, rulearg)))})

   val prop_imp_norm_blck = r_try2(s_apply(prop_dis_lem_1, simpn_not), prop_dis_norm)

   /**
    * Premises are in tl-dnf form with "true, last", while conclusions are in tl-cnf form with
    * "false, not last".
    */
   val prop_implication_ll_h0 = primr_pmlem("implication ll",
                                            parse_patexpr("""       tl-dnf($tau1, true,  last)
                 -> tl-cnf($tau2, false, not last)
             <-> tl-cnf($tau1 -> $tau2, false, not last)"""),
                                                             sparam_and(sparam_lst(GlobalSig.tau1mv), sparam_lst(GlobalSig.tau2mv)))
   val prop_implication_ll_h = new Tlrule(prop_implication_ll_h0.primr_hash, prop_implication_ll_h0.primr_name, state => {val rulearg = prop_implication_ll_h0.primr_testfunc(state); List((prop_implication_ll_h0.primr_name, () => prop_implication_ll_h0.primr_appfunc(state, rulearg)))})

   val prop_implication_ll = r_post2(prop_implication_ll_h, prop_imp_norm_cnf)

   val prop_implication_ls0 = primr_pmlem("implication ls",
                                          parse_patexpr("""       tl-dnf($tau1, true, last)
                 -> tl-cnf($tau2, $blck2, \W $Phi2)
             <-> true"""),
                                                             sparam_and(sparam_lst(GlobalSig.tau1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_implication_ls = new Tlrule(prop_implication_ls0.primr_hash, prop_implication_ls0.primr_name, state => {val rulearg = prop_implication_ls0.primr_testfunc(state); List((prop_implication_ls0.primr_name, () => prop_implication_ls0.primr_appfunc(state, rulearg)))})

   val prop_implication_sl0 = primr_pmlem("implication sl",
                                          parse_patexpr("""       tl-dnf($tau1, $blck1, \X $Phi1)
                 -> tl-cnf($tau2, false, not last)
             <-> true"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_lst(GlobalSig.tau2mv)))
   val prop_implication_sl = new Tlrule(prop_implication_sl0.primr_hash, prop_implication_sl0.primr_name, state => {val rulearg = prop_implication_sl0.primr_testfunc(state); List((prop_implication_sl0.primr_name, () => prop_implication_sl0.primr_appfunc(state, rulearg)))})

   /**
    * In the implication names, the first letter reads the premise as negated: a \X premise counts
    * as s and a \W premise as t. With that reading, as for disjunction, only tt yields \X, while
    * ss, ts and st yield \W. Every step-step result adds "or not $blck1" to the first argument and
    * keeps $blck2 as the block.
    */
   val prop_implication_ss_h0 = primr_pmlem("implication ss",
                                            parse_patexpr("""       tl-dnf($tau1, $blck1, \X $Phi1)
                 -> tl-cnf($tau2, $blck2, \W $Phi2)
             <-> tl-cnf(($tau1 -> $tau2)  or not $blck1, $blck2, \W ($Phi1 -> $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_implication_ss_h = new Tlrule(prop_implication_ss_h0.primr_hash, prop_implication_ss_h0.primr_name, state => {val rulearg = prop_implication_ss_h0.primr_testfunc(state); List((prop_implication_ss_h0.primr_name, () => prop_implication_ss_h0.primr_appfunc(state, rulearg)))})

   val prop_implication_ss = r_post2(prop_implication_ss_h, prop_imp_norm_cnf)

   val prop_implication_tt_h0 = primr_pmlem("implication tt",
                                            parse_patexpr("""       tl-dnf($tau1, $blck1, \W $Phi1)
                 -> tl-cnf($tau2, $blck2, \X $Phi2)
             <-> tl-cnf(($tau1 -> $tau2)  or not $blck1, $blck2, \X ($Phi1 -> $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_implication_tt_h = new Tlrule(prop_implication_tt_h0.primr_hash, prop_implication_tt_h0.primr_name, state => {val rulearg = prop_implication_tt_h0.primr_testfunc(state); List((prop_implication_tt_h0.primr_name, () => prop_implication_tt_h0.primr_appfunc(state, rulearg)))})

   val prop_implication_tt = r_post2(prop_implication_tt_h, prop_imp_norm_cnf)

   /**
    * The step premise is matched with true_op in place of blck1mv. The block of the result is "not
    * $blck1", which is why prop_neg_norm_cnf runs afterwards.
    */
   val prop_implication_tl_h0 = primr_pmlem("implication tl",
                                            parse_patexpr("""       tl-dnf($tau1, $blck1, \W $Phi1)
                 -> tl-cnf($tau2, false, not last)
             <-> tl-cnf($tau1 -> $tau2, not $blck1, not last)"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op), sparam_lst(GlobalSig.tau2mv)))
   val prop_implication_tl_h = new Tlrule(prop_implication_tl_h0.primr_hash, prop_implication_tl_h0.primr_name, state => {val rulearg = prop_implication_tl_h0.primr_testfunc(state); List((prop_implication_tl_h0.primr_name, () => prop_implication_tl_h0.primr_appfunc(state, rulearg)))})

   val prop_implication_tl = r_post2(prop_implication_tl_h, prop_neg_norm_cnf)

   val prop_implication_lt_h0 = primr_pmlem("implication lt",
                                            parse_patexpr("""       tl-dnf($tau1, true, last)
                 -> tl-cnf($tau2, $blck2, \X $Phi2)
             <-> tl-cnf($tau1 -> $tau2, $blck2, not last)"""),
                                                             sparam_and(sparam_lst(GlobalSig.tau1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.false_op)))
   val prop_implication_lt_h = new Tlrule(prop_implication_lt_h0.primr_hash, prop_implication_lt_h0.primr_name, state => {val rulearg = prop_implication_lt_h0.primr_testfunc(state); List((prop_implication_lt_h0.primr_name, () => prop_implication_lt_h0.primr_appfunc(state, rulearg)))})

   /**
    * Like disjunction lt, this rule normalises with norm_cnf_normalize rather than
    * prop_imp_norm_cnf.
    */
   val prop_implication_lt = r_post2(prop_implication_lt_h, norm_cnf_normalize)

   val prop_implication_ts_h0 = primr_pmlem("implication ts",
                                            parse_patexpr("""       tl-dnf($tau1, $blck1, \W $Phi1)
                 -> tl-cnf($tau2, $blck2, \W $Phi2)
             <-> tl-cnf(($tau1 -> $tau2) or not $blck1, $blck2, \W ($Phi1 -> $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_implication_ts_h = new Tlrule(prop_implication_ts_h0.primr_hash, prop_implication_ts_h0.primr_name, state => {val rulearg = prop_implication_ts_h0.primr_testfunc(state); List((prop_implication_ts_h0.primr_name, () => prop_implication_ts_h0.primr_appfunc(state, rulearg)))})

   val prop_implication_ts = r_post2(prop_implication_ts_h, prop_imp_norm_cnf)

   val prop_implication_st_h0 = primr_pmlem("implication st",
                                            parse_patexpr("""       tl-dnf($tau1, $blck1, \X $Phi1)
                 -> tl-cnf($tau2, $blck2, \X $Phi2)
             <-> tl-cnf(($tau1 -> $tau2) or  not $blck1, $blck2, \W ($Phi1 -> $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_implication_st_h = new Tlrule(prop_implication_st_h0.primr_hash, prop_implication_st_h0.primr_name, state => {val rulearg = prop_implication_st_h0.primr_testfunc(state); List((prop_implication_st_h0.primr_name, () => prop_implication_st_h0.primr_appfunc(state, rulearg)))})

   val prop_implication_st = r_post2(prop_implication_st_h, prop_imp_norm_cnf)

   private val parsedvalue4359 = parse_patexpr("$Phi1 or $Phi2")
   /**
    * These split an implication by a disjunctive premise or by a conjunctive conclusion.
    */
   private val parsedvalue4358 = parse_patexpr("$Phi1 or $Phi2 -> $Psi <-> ($Phi1 -> $Psi) and ($Phi2 -> $Psi)")

   val prop_imp_split_1 = new Tlrule(prop_imp_split_10.primr_hash, prop_imp_split_10.primr_name, state => {val rulearg = prop_imp_split_10.primr_testfunc(state); List((prop_imp_split_10.primr_name, () => prop_imp_split_10.primr_appfunc(state, rulearg)))})

   private val parsedvalue4361 = parse_patexpr("$Psi1 and $Psi2")
   private val parsedvalue4360 = parse_patexpr("$Phi -> $Psi1 and $Psi2 <-> ($Phi -> $Psi1) and ($Phi -> $Psi2)")

   val prop_imp_split_2 = new Tlrule(prop_imp_split_20.primr_hash, prop_imp_split_20.primr_name, state => {val rulearg = prop_imp_split_20.primr_testfunc(state); List((prop_imp_split_20.primr_name, () => prop_imp_split_20.primr_appfunc(state, rulearg)))})

   private val parsedvalue4363 = parse_patexpr("$Phi -> $Psi")
   /**
    * The plain form rewrites to "not $Phi or $Psi".
    */
   private val parsedvalue4362 = parse_patexpr("$Phi -> $Psi <-> not $Phi or $Psi")

   val prop_imp_split_new = new Tlrule(prop_imp_split_new0.primr_hash, prop_imp_split_new0.primr_name, state => {val rulearg = prop_imp_split_new0.primr_testfunc(state); List((prop_imp_split_new0.primr_name, () => prop_imp_split_new0.primr_appfunc(state, rulearg)))})

   /**
    * This variant keeps $Phi next to $Psi in the second disjunct, so each disjunct still records
    * whether $Phi holds.
    */
   private val parsedvalue4364 = parse_patexpr("$Phi -> $Psi <-> not $Phi or $Phi and $Psi")

   val prop_imp_split_new_2 = new Tlrule(prop_imp_split_new_20.primr_hash, prop_imp_split_new_20.primr_name, state => {val rulearg = prop_imp_split_new_20.primr_testfunc(state); List((prop_imp_split_new_20.primr_name, () => prop_imp_split_new_20.primr_appfunc(state, rulearg)))})

   /**
    * The variant that keeps $Phi is passed to r_or2 ahead of the plain form, and both sit under
    * r_dnfp.
    */
   val prop_imp_split = r_dnfp(r_or2(prop_imp_split_new_2, prop_imp_split_new))

   val prop_ite_lem_10 = prims_lem("ite lem 1", parse_patexpr("($Phi1 <-> $Phi2) -> (($Phi1 :: $Psi1 ; $Psi2) -> ($Phi2 :: $Psi1 ; $Psi2))"))
   // applies the lemma, runs the rule on the reduced goal and lifts every result back
   val prop_ite_lem_1 = new Strategy[Tlseq, Tlseq](Hashval.hashval_ite, rule => r_make("", state => {
     // downfun also returns mt, which upfun needs together with this same original state to lift
     // each result.
     val (downstate, mt) = prop_ite_lem_10.prims_downfun(state)
     val opts = rule.r_func(downstate)
     // An empty result list becomes a failure, so the strategy never yields zero alternatives.
     if (opts.isEmpty) fail
     // Lifting happens inside the thunk, so upfun runs only for an alternative that is actually
     // chosen.
     opts.map(opt => (opt._1, () => { val rulestate = opt._2(); val upstate = prop_ite_lem_10.prims_upfun(state, mt, rulestate); upstate }))
   }, Hashval.hashval_ite))
   /**
    * The three ite lemmas rewrite, in turn, the condition, the then-branch and the else-branch.
    * Their path prefixes differ only in the first index: 1, 2 and 3.
    */
   val prop_ite_ctxtlem_1 = s_path_prefix(List(1, 0), prop_ite_lem_1)

   /**
    * The then-branch step may assume the condition $Psi1.
    */
   val prop_ite_lem_20 = prims_lem("ite lem 2", parse_patexpr("($Psi1 -> ($Phi1 -> $Phi2)) -> (($Psi1 :: $Phi1 ; $Psi) -> ($Psi1 :: $Phi2 ; $Psi))"))
   val prop_ite_lem_2 = new Strategy[Tlseq, Tlseq](Hashval.hashval_ite, rule => r_make("", state => {
     val (downstate, mt) = prop_ite_lem_20.prims_downfun(state)
     val opts = rule.r_func(downstate)
     if (opts.isEmpty) fail
     opts.map(opt => (opt._1, () => { val rulestate = opt._2(); val upstate = prop_ite_lem_20.prims_upfun(state, mt, rulestate); upstate }))
   }, Hashval.hashval_ite))
   val prop_ite_ctxtlem_2 = s_path_prefix(List(2, 0), prop_ite_lem_2)

   /**
    * The else-branch step may assume "not $Psi1".
    */
   val prop_ite_lem_30 = prims_lem("ite lem 3", parse_patexpr("(not $Psi1 -> ($Phi1 -> $Phi2)) -> (($Psi1 :: $Psi2 ; $Phi1) -> ($Psi1 :: $Psi2 ; $Phi2))"))
   val prop_ite_lem_3 = new Strategy[Tlseq, Tlseq](Hashval.hashval_ite, rule => r_make("", state => {
     val (downstate, mt) = prop_ite_lem_30.prims_downfun(state)
     val opts = rule.r_func(downstate)
     if (opts.isEmpty) fail
     opts.map(opt => (opt._1, () => { val rulestate = opt._2(); val upstate = prop_ite_lem_30.prims_upfun(state, mt, rulestate); upstate }))
   }, Hashval.hashval_ite))
   val prop_ite_ctxtlem_3 = s_path_prefix(List(3, 0), prop_ite_lem_3)

   /**
    * When the condition is true, the ite reduces to its then-branch and $Psi2 is dropped.
    */
   val prop_ite_true_10 = primr_mlem("ite true 1", parse_patexpr("(true :: $Psi1; $Psi2) <-> $Psi1"))
   val prop_ite_true_1 = new Tlrule(prop_ite_true_10.primr_hash, prop_ite_true_10.primr_name, state => {val rulearg = prop_ite_true_10.primr_testfunc(state); List((prop_ite_true_10.primr_name, () => prop_ite_true_10.primr_appfunc(state, rulearg)))})

}
