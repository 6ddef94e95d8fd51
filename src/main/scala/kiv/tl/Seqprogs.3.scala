package kiv.tl

import kiv.util.Basicfuns.fail
import kiv.util.Hashval
import kiv.signature.GlobalSig.{alphamv, betamv, parasgmv, psimv, vdl0mv, vl2mv, vlmv}
import kiv.parser
import StrategyFct.{prims_lem, prims_path_prefix, s_path_prefix}
import Genrule.r_make


object Seqprogs {
  val prg_fullchs_lem_10 = prims_lem("fullchs lem 1", 
		  parsedvalue3504) 
  val prg_fullchs_ctxtprimlem_1 = prims_path_prefix(List(1), prg_fullchs_lem_10)
  private val parsedvalue3505 = 
    parser.Parse.parse_patexpr("   \\A \\G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | choose $vl with $phi in $alpha1 ifnone $beta]\n               -> [: $vl2 | choose $vl with $phi in $alpha2 ifnone $beta] )") 
  val prg_fullchs_lem_20 = 
  prims_lem("fullchs lem 2", 
		  parsedvalue3505) 
  // runs the given rule on the premise of the lemma and maps each result back through the lemma
			    val prg_fullchs_lem_2 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_fullchoose(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_fullchs_lem_20.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   // The rule only ever sees the premise state produced by the lemma; state and mt are kept so
   // that upfun can rebuild the goal afterwards.
   val opts = rule.r_func(downstate)
   opts match {
  // A rule that yields no options makes the whole strategy fail, rather than returning an empty
  // option list.
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    // Work on the premise is deferred: the rule's own state is built only when this option is
    // chosen, and upfun then maps it back onto the original state with the same mt.
    val rulestate = opt._2()
    prg_fullchs_lem_20.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_fullchoose()))))
 /**
  * The prefix and the lemma belong together: lemma 2 replaces the body after "in" and gets prefix
  * 2, while lemma 3 replaces the "ifnone" branch and gets prefix 3.
  */
 val prg_fullchs_ctxtlem_2 = s_path_prefix(List(2), prg_fullchs_lem_2)
  val prg_fullchs_ctxtprimlem_2 = prims_path_prefix(List(2), prg_fullchs_lem_20)
  private val parsedvalue3506 = 
    parser.Parse.parse_patexpr("   \\A \\G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | choose $vl with $phi in $beta ifnone $alpha1]\n               -> [: $vl2 | choose $vl with $phi in $beta ifnone $alpha2] )") 
  val prg_fullchs_lem_30 = prims_lem("fullchs lem 3", 
		  parsedvalue3506) 
				  val prg_fullchs_lem_3 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_fullchoose(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_fullchs_lem_30.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_fullchs_lem_30.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_fullchoose()))))
 val prg_fullchs_ctxtlem_3 = s_path_prefix(List(3), prg_fullchs_lem_3)
  val prg_fullchs_ctxtprimlem_3 = prims_path_prefix(List(3), prg_fullchs_lem_30)
  private val parsedvalue3507 = 
    parser.Parse.parse_patexpr("    [: $vl2 | choose $vl with $psi in $alpha ifnone $beta]\n                       <-> [: $vl2 | let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]]] or (not ex $vl. $psi) and [: $vl2 | skip;$beta]") 
  // Unfolds choose into two cases. Either some vl satisfies psi and alpha runs after a step with
  // the values bound by let*, or no such vl exists and beta runs after a step. The vdl0 binding is
  // built from the matched vl by prg_chs_app, so it follows the chosen variables.
  val prg_fullchs0 = OperatorFct.primr_pmlem(
  "choose", parsedvalue3507, 
  Param.mksparam_app(vlmv, vdl0mv, ((vl : List[kiv.expr.Xov]) => prg_chs_app(vl)))) 
  // This wraps the lemma as a rule with exactly one option. testfunc runs as soon as the rule is
  // tried, so a goal that does not match fails there; appfunc is deferred into the thunk.
  val prg_fullchs = new Tlrule(prg_fullchs0.primr_hash, prg_fullchs0.primr_name, 
{case state0 => 
 {val rulearg = prg_fullchs0.primr_testfunc(state0)
 List((prg_fullchs0.primr_name, () => prg_fullchs0.primr_appfunc(state0, rulearg)))}} ) 
  private val parsedvalue2525 = 
    // Both branches of the choose unfolding above begin with skip, which needs a further step, so
    // in the last state the program is equivalent to false.
    parser.Parse.parse_patexpr("last -> ([: $vl2 | choose $vl with $phi in $alpha ifnone $beta] <-> false)") 
  val prg_last_fullchs0 = 
  PropSimp.prop_primmlem_pre("last choose", parsedvalue2525) 
  val prg_last_fullchs = new Tlrule(prg_last_fullchs0.primr_hash, prg_last_fullchs0.primr_name, 
{case state0 => 
 {val rulearg = prg_last_fullchs0.primr_testfunc(state0)
 List((prg_last_fullchs0.primr_name, () => prg_last_fullchs0.primr_appfunc(state0, rulearg)))}} ) 
  // After unfolding choose, the let* disjunct is handled by first turning the let into its
  // temporal form and then applying that form.
  val prg_fullchslet = OperatorFct.r_post2(prg_fullchs, StrategyFct.s_apply(PropBasic.prop_dis_noenv_lem_1, OperatorFct.r_seq2(prg_let_to_itllet, prg_itllet))) 
  private val parsedvalue_atomic = 
    // One application unfolds a single step. When the guard holds, the parallel choose* fires;
    // otherwise a pblocked step is taken and the same atomic block remains to be run.
    parser.Parse.parse_patexpr(" [: $vl2 | atomic ($phi) { $alpha } ]\n                                               <-> [: $vl2 | if* $phi and \\<| $beta \\|> true then\n                                                               choose* $vl with $psi in $parasg\n                                                             else\n                                                               { pblocked; atomic ($phi) { $alpha }} ]") 
  val prg_atomic_ptl_rule = 
  OperatorFct.primr_pmlem("atomic", 
		  parsedvalue_atomic, 
		  sparam_atomic(vl2mv, alphamv, betamv, vlmv, psimv, parasgmv)) 
  val prg_atomic_tl_rule = new Tlrule(prg_atomic_ptl_rule.primr_hash, prg_atomic_ptl_rule.primr_name, 
{case state0 => 
 {val rulearg = prg_atomic_ptl_rule.primr_testfunc(state0)
 List((prg_atomic_ptl_rule.primr_name, () => prg_atomic_ptl_rule.primr_appfunc(state0, rulearg)))}} ) 
  private val parsedvalue4508 = 
    parser.Parse.parse_patexpr("   ($Phi1 <-> $Phi2)\n           -> (   [: $vl2 | if $Phi1 then $alpha else $beta]\n               -> [: $vl2 | if $Phi2 then $alpha else $beta] )") 
  val prg_if_lem_10 = 
  prims_lem("if lem 1", 
		  parsedvalue4508) 
					  val prg_if_lem_1 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_if(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_if_lem_10.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_if_lem_10.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_if()))))
 /**
  * For the if lemmas the prefixes are 0 for the condition, 1 for the then branch and 2 for the
  * else branch, matching lemmas 1 to 3.
  */
 val prg_if_ctxtlem_1 = s_path_prefix(List(0), prg_if_lem_1)
  val prg_if_ctxtprimlem_1 = prims_path_prefix(List(0), prg_if_lem_10)
  private val parsedvalue4509 = 
    // The branch need only be equivalent where phi holds, but this must hold in every later state
    // (\A \W). The itlif counterpart below uses \A alone.
    parser.Parse.parse_patexpr("   \\A \\W ($phi -> ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]))\n           -> (   [: $vl2 | if $phi then $alpha1 else $beta]\n               -> [: $vl2 | if $phi then $alpha2 else $beta] )") 
  val prg_if_lem_20 = 
  prims_lem("if lem 2", 
		  parsedvalue4509) 
					  val prg_if_lem_2 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_if(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_if_lem_20.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_if_lem_20.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_if()))))
 val prg_if_ctxtlem_2 = s_path_prefix(List(1), prg_if_lem_2)
  val prg_if_ctxtprimlem_2 = prims_path_prefix(List(1), prg_if_lem_20)
  private val parsedvalue4510 = 
    parser.Parse.parse_patexpr("   \\A \\W (not $phi -> ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]))\n           -> (   [: $vl2 | if $phi then $beta else $alpha1]\n               -> [: $vl2 | if $phi then $beta else $alpha2] )") 
  val prg_if_lem_30 = 
  prims_lem("if lem 3", 
		  parsedvalue4510) 
					  val prg_if_lem_3 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_if(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_if_lem_30.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_if_lem_30.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_if()))))
 val prg_if_ctxtlem_3 = s_path_prefix(List(2), prg_if_lem_3)
  val prg_if_ctxtprimlem_3 = prims_path_prefix(List(2), prg_if_lem_30)
  private val parsedvalue4511 = 
    // The plain if takes a skip step before either branch, while if* below does not. The if and
    // itlif rule families therefore cannot be swapped for one another.
    parser.Parse.parse_patexpr("    [: $vl2 | if $phi then $alpha else $beta]\n                  <-> $phi and [: $vl2 | skip; $alpha] or not $phi and [: $vl2 | skip; $beta]") 
  val prg_if0 = 
  OperatorFct.primr_mlem("if", 
		  parsedvalue4511) 
  val prg_if = new Tlrule(prg_if0.primr_hash, prg_if0.primr_name, 
{case state0 => 
 {val rulearg = prg_if0.primr_testfunc(state0)
 List((prg_if0.primr_name, () => prg_if0.primr_appfunc(state0, rulearg)))}} ) 
  private val parsedvalue4512 = 
    parser.Parse.parse_patexpr("[: $vl2 | if true  then $alpha else $beta] <-> [: $vl2 | skip; $alpha]") 
  val prg_if_true_10 = 
  OperatorFct.primr_mlem("if true 1", 
		  parsedvalue4512) 
  val prg_if_true_1 = new Tlrule(prg_if_true_10.primr_hash, prg_if_true_10.primr_name, 
{case state0 => 
 {val rulearg = prg_if_true_10.primr_testfunc(state0)
 List((prg_if_true_10.primr_name, () => prg_if_true_10.primr_appfunc(state0, rulearg)))}} ) 
  private val parsedvalue4513 = 
    parser.Parse.parse_patexpr("[: $vl2 | if false then $alpha else $beta] <-> [: $vl2 | skip; $beta] ") 
  val prg_if_false_10 = 
  OperatorFct.primr_mlem("if false 1", 
		  parsedvalue4513) 
  val prg_if_false_1 = new Tlrule(prg_if_false_10.primr_hash, prg_if_false_10.primr_name, 
{case state0 => 
 {val rulearg = prg_if_false_10.primr_testfunc(state0)
 List((prg_if_false_10.primr_name, () => prg_if_false_10.primr_appfunc(state0, rulearg)))}} ) 
  // The dnf variant reuses prg_if under a new name, because its lemma is already a disjunction of
  // conjunctions. cnf needs its own lemma in implication form.
  val prg_if_dnf_new = Genrule.r_set_name("if dnf", prg_if) 
  val prg_if_dnf = Genrule.r_dnfp(prg_if_dnf_new) 
  private val parsedvalue4514 = 
    parser.Parse.parse_patexpr("    [: $vl2 | if $phi then $alpha else $beta]\n                     <-> ($phi -> [: $vl2 | skip; $alpha]) and (not $phi -> [: $vl2 | skip; $beta])") 
  val prg_if_cnf_new0 = 
  OperatorFct.primr_mlem("if cnf", 
		  parsedvalue4514) 
  val prg_if_cnf_new = new Tlrule(prg_if_cnf_new0.primr_hash, prg_if_cnf_new0.primr_name, 
{case state0 => 
 {val rulearg = prg_if_cnf_new0.primr_testfunc(state0)
 List((prg_if_cnf_new0.primr_name, () => prg_if_cnf_new0.primr_appfunc(state0, rulearg)))}} ) 
  val prg_if_cnf = Genrule.r_cnfp(prg_if_cnf_new) 
  // The condition is first simplified through lemma 1, using tau condition atoms and then the
  // propositional simplifier. The rule succeeds only if the condition has become true or false,
  // and each of those instances is followed by r_progexpr_elim. An open condition makes the rule
  // fail.
  val prg_if_posneg = Genrule.r_set_hash(Hashval.hashval_vl_if(), 
					 Genrule.r_set_name("if posneg", OperatorFct.r_pre2(StrategyFct.s_apply(prg_if_lem_1, 
							OperatorFct.r_seq2(Atom.atom_tau_condp, PropSimp.prop_simplifier_ext)), 
							   OperatorFct.r_or2(OperatorFct.r_post2(prg_if_true_1, 
										 StrategyFct.r_progexpr_elim), 
									   OperatorFct.r_post2(prg_if_false_1, 
											   StrategyFct.r_progexpr_elim))))) 
  // This is like posneg, but it has the dnf unfolding as a third alternative, so it still applies
  // when the condition stays open. Only the hash is set here, not the name.
  val prg_if_simp = Genrule.r_set_hash(Hashval.hashval_vl_if(), 
				       OperatorFct.r_pre2(StrategyFct.s_apply(prg_if_lem_1, 
							   OperatorFct.r_seq2(Atom.atom_tau_condp, PropSimp.prop_simplifier_ext)), 
				    OperatorFct.r_or1(List(OperatorFct.r_post2(prg_if_true_1, 
									  StrategyFct.r_progexpr_elim), 
							  OperatorFct.r_post2(prg_if_false_1, 
							      StrategyFct.r_progexpr_elim), 
						  prg_if_dnf_new)))) 
  // The pos and neg variants differ only in which weakening lemma follows the unfolding: _2 for
  // pos and _1 for neg.
  val prg_if_weak_pos = Genrule.r_set_name("weak if pos", 
					   Genrule.r_strengthenp(OperatorFct.r_post2(prg_if, 
							    Prop.prop_weaken_dis_false_2))) 
  val prg_if_weak_neg = Genrule.r_set_name("weak if neg", 
					   Genrule.r_strengthenp(OperatorFct.r_post2(prg_if, 
							    Prop.prop_weaken_dis_false_1))) 
  private val parsedvalue4515 = 
    parser.Parse.parse_patexpr("   ($Phi1 <-> $Phi2)\n           -> (   [: $vl2 | if* $Phi1 then $alpha else $beta]\n               -> [: $vl2 | if* $Phi2 then $alpha else $beta] )") 
  val prg_itlif_lem_10 = 
  prims_lem("itlif lem 1", 
		  parsedvalue4515) 
					    val prg_itlif_lem_1 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_itlif(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_itlif_lem_10.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_itlif_lem_10.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_itlif()))))
 val prg_itlif_ctxtlem_1 = s_path_prefix(List(0), prg_itlif_lem_1)
  val prg_itlif_ctxtprimlem_1 = prims_path_prefix(List(0), prg_itlif_lem_10)
  private val parsedvalue4516 = 
    // Unlike if lemma 2, the premise is required under \A alone, without \W.
    parser.Parse.parse_patexpr("   \\A ($phi -> ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]))\n           -> (   [: $vl2 | if* $phi then $alpha1 else $beta]\n               -> [: $vl2 | if* $phi then $alpha2 else $beta] )") 
  val prg_itlif_lem_20 = 
  prims_lem("itlif lem 2", 
		  parsedvalue4516) 
					    val prg_itlif_lem_2 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_itlif(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_itlif_lem_20.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_itlif_lem_20.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_itlif()))))
 val prg_itlif_ctxtlem_2 = s_path_prefix(List(1), prg_itlif_lem_2)
  val prg_itlif_ctxtprimlem_2 = prims_path_prefix(List(1), prg_itlif_lem_20)
  private val parsedvalue4517 = 
    parser.Parse.parse_patexpr("   \\A  (not $phi -> ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2]))\n           -> (   [: $vl2 | if* $phi then $beta else $alpha1]\n               -> [: $vl2 | if* $phi then $beta else $alpha2] )") 
  val prg_itlif_lem_30 = 
  prims_lem("itlif lem 3", 
		  parsedvalue4517) 
					    val prg_itlif_lem_3 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_itlif(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_itlif_lem_30.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_itlif_lem_30.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_itlif()))))
 val prg_itlif_ctxtlem_3 = s_path_prefix(List(2), prg_itlif_lem_3)
  val prg_itlif_ctxtprimlem_3 = prims_path_prefix(List(2), prg_itlif_lem_30)
  private val parsedvalue4518 = 
    // if* unfolds without the skip step that the plain if inserts, so both branches continue in
    // the current step.
    parser.Parse.parse_patexpr("    [: $vl2 | if* $phi then $alpha else $beta]\n                  <-> $phi and [: $vl2 | $alpha] or not $phi and [: $vl2 | $beta]") 
  val prg_itlif0 = 
  OperatorFct.primr_mlem("itlif", 
		  parsedvalue4518) 
  val prg_itlif = new Tlrule(prg_itlif0.primr_hash, prg_itlif0.primr_name, 
{case state0 => 
 {val rulearg = prg_itlif0.primr_testfunc(state0)
 List((prg_itlif0.primr_name, () => prg_itlif0.primr_appfunc(state0, rulearg)))}} ) 
  private val parsedvalue4519 = 
    parser.Parse.parse_patexpr("[: $vl2 | if* true then $alpha else $beta] <-> [: $vl2 | $alpha]") 
  val prg_itlif_true_10 = 
  OperatorFct.primr_mlem("itlif true 1", 
		  parsedvalue4519) 
  val prg_itlif_true_1 = new Tlrule(prg_itlif_true_10.primr_hash, prg_itlif_true_10.primr_name, 
{case state0 => 
 {val rulearg = prg_itlif_true_10.primr_testfunc(state0)
 List((prg_itlif_true_10.primr_name, () => prg_itlif_true_10.primr_appfunc(state0, rulearg)))}} ) 
  private val parsedvalue4520 = 
    parser.Parse.parse_patexpr("[: $vl2 | if* false then $alpha else $beta] <-> [: $vl2 | $beta] ") 
  val prg_itlif_false_10 = 
  OperatorFct.primr_mlem("itlif false 1", 
		  parsedvalue4520) 
  val prg_itlif_false_1 = new Tlrule(prg_itlif_false_10.primr_hash, prg_itlif_false_10.primr_name, 
{case state0 => 
 {val rulearg = prg_itlif_false_10.primr_testfunc(state0)
 List((prg_itlif_false_10.primr_name, () => prg_itlif_false_10.primr_appfunc(state0, rulearg)))}} ) 
  val prg_itlif_dnf_new = Genrule.r_set_name("itlif dnf", prg_itlif) 
  val prg_itlif_dnf = Genrule.r_dnfp(prg_itlif_dnf_new) 
  private val parsedvalue4521 = 
    parser.Parse.parse_patexpr("    [: $vl2 | if* $phi then $alpha else $beta]\n                        <-> ($phi -> [: $vl2 | $alpha]) and (not $phi -> [: $vl2 | $beta])") 
  val prg_itlif_cnf_new0 = 
  OperatorFct.primr_mlem("itlif cnf", 
		  parsedvalue4521) 
  val prg_itlif_cnf_new = new Tlrule(prg_itlif_cnf_new0.primr_hash, prg_itlif_cnf_new0.primr_name, 
{case state0 => 
 {val rulearg = prg_itlif_cnf_new0.primr_testfunc(state0)
 List((prg_itlif_cnf_new0.primr_name, () => prg_itlif_cnf_new0.primr_appfunc(state0, rulearg)))}} ) 
  val prg_itlif_cnf = Genrule.r_cnfp(prg_itlif_cnf_new) 
  val prg_itlif_posneg = Genrule.r_set_hash(Hashval.hashval_vl_itlif(), 
					    Genrule.r_set_name("itlif posneg", OperatorFct.r_pre2(StrategyFct.s_apply(prg_itlif_lem_1, 
								OperatorFct.r_seq2(Atom.atom_tau_condp, PropSimp.prop_simplifier_ext)), 
							 OperatorFct.r_or2(OperatorFct.r_post2(prg_itlif_true_1, 
									   StrategyFct.r_progexpr_elim), 
										   OperatorFct.r_post2(prg_itlif_false_1, 
												   StrategyFct.r_progexpr_elim))))) 
  val prg_itlif_simp = Genrule.r_set_hash(Hashval.hashval_vl_itlif(), 
					  OperatorFct.r_pre2(StrategyFct.s_apply(prg_itlif_lem_1, 
								  OperatorFct.r_seq2(Atom.atom_tau_condp, PropSimp.prop_simplifier_ext)), 
								OperatorFct.r_or1(List(OperatorFct.r_post2(prg_itlif_true_1, 
									 StrategyFct.r_progexpr_elim), 
								 OperatorFct.r_post2(prg_itlif_false_1, 
								     StrategyFct.r_progexpr_elim), 
								 prg_itlif_dnf_new)))) 
  val prg_itlif_weak_pos = Genrule.r_set_name("weak itlif pos", 
					      Genrule.r_strengthenp(OperatorFct.r_post2(prg_itlif, 
								       Prop.prop_weaken_dis_false_2))) 
  val prg_itlif_weak_neg = Genrule.r_set_name("weak itlif neg", 
					      Genrule.r_strengthenp(OperatorFct.r_post2(prg_itlif, 
								       Prop.prop_weaken_dis_false_1))) 
  private val parsedvalue4522 = 
    // The while condition is tested again on each iteration, so an equivalence in the current
    // state alone would not do; it must hold under \A \W.
    parser.Parse.parse_patexpr("   \\A \\W ($Phi1 <-> $Phi2)\n           -> ([: $vl2 | while $Phi1 do $alpha] -> [: $vl2 | while $Phi2 do $alpha])") 
  val prg_whl_lem_10 = 
  prims_lem("whl lem 1", 
		  parsedvalue4522) 
				    val prg_whl_lem_1 = Strategy[Tlseq, Tlseq](Hashval.hashval_vl_while(),
 (rule => 
  r_make("", 
    state => 
{ val (downstate, mt) = prg_whl_lem_10.prims_downfun(state)
  ((downstate, mt)) match {
  case ((downstate, mt)) =>{
   val opts = rule.r_func(downstate)
   opts match {
  case Nil => fail
  case _ => opts . map ((opt => 
  (opt._1, (() =>  
  {
    val rulestate = opt._2()
    prg_whl_lem_10.prims_upfun(state, mt, rulestate) }))))}}}},
 (Hashval.hashval_vl_while()))))

}
