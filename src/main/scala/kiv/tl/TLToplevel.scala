/*
 * Builds the temporal-logic rule set that the prover offers as ordinary rules. Almost every rule
 * list comes in two variants: the "exc" one is used when tlwithdefinedness is set, the "noexc" one
 * otherwise. Most of these variants are built once, and the selecting methods check the flag on
 * each call. The liveness and safety extractors refer to each other, so each extraction combinator
 * is handed both of them for recursion. Context rules are merged into one rule named "TL". That
 * rule and the user rules are wrapped as Anyrules, which build a Tlstate from the sequent, path
 * argument, goal info and devinfo, and convert the final state back into a rule result.
 */
package kiv.tl

import kiv.util.Basicfuns._
import kiv.util.GlobalOptions._
import kiv.util.Hashval.hashval_none
import kiv.kivstate.Devinfo
import kiv.heuristic._
import kiv.printer._
import kiv.proof._
import kiv.rule._

import Genrule._
import PrepareToplevel._
import Lem._
import Atom._
import Prop._
import Fol._
import Parprogs._
import Nfpar._
import Wfpar._
import OperatorFct._
import StrategyFct._
import Rgboxdia._
import Sequential._
import Seqprogs._
import TLLet._
import CTL._
import ExcITL._
import ExcSeqprogs._
import ExcRgboxdia._
import LTL._
import ITL._
import PropSimp._
import TLChoose._
import Tlall._

import Genrule2Kivrule._

object TLToplevel{

type TLfun = Tlstate[Tlseq] => Tlstate[Tlseq]
type TLRule = Tlrule[Tlseq,Tlseq]

/**
 * Reads the "tl-step-number" counter and adds one to it; orl falls back to 0 when the lookup
 * fails, so a goal with no counter gets 1 and a goal at 3 gets 4. A missing "forward" entry is
 * treated as the empty list.
 */
def tl_calculate_step_update(goalinfo:Goalinfo):Goalinfo = {
  val oldno = orl(goalinfo.get_goal_heuristic_info("tl-step-number").thegoalvalue, 0);
  val forwards = orl(goalinfo.get_goal_heuristic_info("forward").cutfmalist, Nil);
  // forward formulas mentioning flexible variables are dropped after a step
  val remforws = forwards.filterNot(phi =>phi.allvars.exists(x => x.flexiblep));
  goalinfo.set_goal_heuristic_info("tl-step-number",Lgoalvalueinfo(oldno+1)).
  set_goal_heuristic_info("forward",Lcutinfo(remforws))}

/**
 * Runs one CNF calculation step, then updates every goal info in the resulting state, so each
 * produced goal carries the incremented step counter.
 */
def tl_calculate_step_fun(state:Tlstate[List[Seq]]) : Tlstate[List[Seq]] = {
	val resstate = seq_calc_cnf_once_fun(state);
	resstate.setSt_infos(resstate.st_infos.map(tl_calculate_step_update))
}

val tl_calculate_step = rulefun_to_rule(hashval_none,"step",tl_calculate_step_fun _);

val tl_weaken : TLRule =  r_set_name("weaken",prop_weaken);

/**
 * Each module contributes a collection of extraction combinators, and these are flattened into one
 * list; the list order is the order in which r_or receives them. The exc list uses excitl and
 * excprg where the noexc list below uses itl and prg.
 */
val tl_exc_extract_lives : List[(TLRule,TLRule)=>TLRule] = List(prop_extract_lives,fol_extract_lives,atom_extract_lives,
  ltl_extract_lives,excitl_extract_lives,ctl_extract_lives,excprg_extract_lives,par_extract_lives,nfpar_extract_lives).flatten
  
val tl_noexc_extract_lives : List[(TLRule,TLRule)=>TLRule] = List(prop_extract_lives,fol_extract_lives,atom_extract_lives,
  ltl_extract_lives,itl_extract_lives,ctl_extract_lives,prg_extract_lives,par_extract_lives,nfpar_extract_lives).flatten
  
val tl_exc_extract_lives_ctxt : List[(TLRule,TLRule)=>TLRule] = List(prop_extract_lives_ctxt,fol_extract_lives_ctxt,atom_extract_lives_ctxt,
  ltl_extract_lives_ctxt,excitl_extract_lives_ctxt,ctl_extract_lives_ctxt,excprg_extract_lives_ctxt,par_extract_lives_ctxt,
  nfpar_extract_lives_ctxt).flatten
  
val tl_noexc_extract_lives_ctxt : List[(TLRule,TLRule)=>TLRule] = List(prop_extract_lives_ctxt,fol_extract_lives_ctxt,atom_extract_lives_ctxt,
  ltl_extract_lives_ctxt,itl_extract_lives_ctxt,ctl_extract_lives_ctxt,prg_extract_lives_ctxt,par_extract_lives_ctxt,
  nfpar_extract_lives_ctxt).flatten

/**
 * The safety lists have a tenth entry for rely-guarantee (excrg_ or rg_), which the liveness lists
 * lack.
 */
val tl_exc_extract_safes : List[(TLRule,TLRule)=>TLRule] = List(prop_extract_safes,fol_extract_safes,atom_extract_safes,
  ltl_extract_safes,excitl_extract_safes,ctl_extract_safes,excprg_extract_safes,par_extract_safes,nfpar_extract_safes,excrg_extract_safes).flatten

val tl_noexc_extract_safes : List[(TLRule,TLRule)=>TLRule] = List(prop_extract_safes,fol_extract_safes,atom_extract_safes,
  ltl_extract_safes,itl_extract_safes,ctl_extract_safes,prg_extract_safes,par_extract_safes,nfpar_extract_safes,rg_extract_safes).flatten

val tl_exc_extract_safes_ctxt : List[(TLRule,TLRule)=>TLRule] = List(prop_extract_safes_ctxt,fol_extract_safes_ctxt,atom_extract_safes_ctxt,
  ltl_extract_safes_ctxt,excitl_extract_safes_ctxt,ctl_extract_safes_ctxt,excprg_extract_safes_ctxt,par_extract_safes_ctxt,
  nfpar_extract_safes_ctxt,excrg_extract_safes_ctxt).flatten
  
val tl_noexc_extract_safes_ctxt : List[(TLRule,TLRule)=>TLRule] = List(prop_extract_safes_ctxt,fol_extract_safes_ctxt,atom_extract_safes_ctxt,
  ltl_extract_safes_ctxt,itl_extract_safes_ctxt,ctl_extract_safes_ctxt,prg_extract_safes_ctxt,par_extract_safes_ctxt,
  nfpar_extract_safes_ctxt,rg_extract_safes_ctxt).flatten

/**
 * Picks the combinator list by tlwithdefinedness on every call. It instantiates each combinator
 * with the live and safe extractors so that nested formulas are handed back to either of them,
 * joins the results with r_or, and applies that to the state.
 */
def tl_extract_live0(x0:Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = 
  if(tlwithdefinedness) r_or(for(live_rule <- tl_exc_extract_lives) yield live_rule(tl_extract_live,tl_extract_safe)).r_func(x0)
  else r_or(for(live_rule <- tl_noexc_extract_lives) yield live_rule(tl_extract_live,tl_extract_safe)).r_func(x0)
  
/**
 * The rule body is a method, so its reference to tl_extract_safe, initialised on a later line, is
 * only read when the rule runs, after both vals exist.
 */
val tl_extract_live = new TLRule(hashval_none,"extract live",tl_extract_live0);

val tl_extract_safe = new TLRule(hashval_none,"extract safe",tl_extract_safe0);

def tl_extract_safe0(x0:Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] =
  if(tlwithdefinedness) r_or(for(safe_rule <- tl_exc_extract_safes) yield safe_rule(tl_extract_live,tl_extract_safe)).r_func(x0)
  else r_or(for(safe_rule <- tl_noexc_extract_safes) yield safe_rule(tl_extract_live,tl_extract_safe)).r_func(x0)
  
/**
 * Same scheme as tl_extract_live0, but the combinators recurse into the context extractors rather
 * than the plain ones.
 */
def tl_extract_live_ctxt0(x0:Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = 
  if(tlwithdefinedness) r_or(for(live_rule <- tl_exc_extract_lives_ctxt) yield live_rule(tl_extract_live_ctxt,tl_extract_safe_ctxt)).r_func(x0)
  else r_or(for(live_rule <- tl_noexc_extract_lives_ctxt) yield live_rule(tl_extract_live_ctxt,tl_extract_safe_ctxt)).r_func(x0)
  
val tl_extract_live_ctxt = new TLRule(hashval_none,"tl-extract-live-ctxt",tl_extract_live_ctxt0);

val tl_extract_safe_ctxt = new TLRule(hashval_none,"tl-extract-safe-ctxt",tl_extract_safe_ctxt0);

def tl_extract_safe_ctxt0(x0:Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] =
  if(tlwithdefinedness) r_or(for(safe_rule <- tl_exc_extract_safes_ctxt) yield safe_rule(tl_extract_live_ctxt,tl_extract_safe_ctxt)).r_func(x0)
  else r_or(for(safe_rule <- tl_noexc_extract_safes_ctxt) yield safe_rule(tl_extract_live_ctxt,tl_extract_safe_ctxt)).r_func(x0)

/**
 * Combines the context extractor with the plain sequent extractor, which is wrapped in
 * r_path_empty. The context rules on the following lines are initialised before this val, so the
 * eager construction here sees them.
 */
val tl_extract_liveness : Tlrule[List[Seq], List[Seq]] = r_set_name("extract liveness",
	r_or2(seq_extract_liveness_ctxt(tl_extract_live_ctxt,tl_extract_safe_ctxt),r_path_empty(seq_extract_liveness(tl_extract_live,tl_extract_safe))))

val empty_lem_rewrite = r_path_empty(lem_rewrite)

def empty_lem_rewrite_fun (x0:Tlstate[Tlseq]) = empty_lem_rewrite.r_func(x0)

/**
 * Both variants are built at initialisation; the _fun methods below choose between them by the
 * flag on each call.
 */
val ctxt_exc_lem_rewrite1 = s_rec(tl_exc_ctxtlem,empty_lem_rewrite)

val ctxt_noexc_lem_rewrite1 = s_rec(tl_noexc_ctxtlem,empty_lem_rewrite)

def ctxt_lem_rewrite1_fun (x0:Tlstate[Tlseq]) = if(tlwithdefinedness) ctxt_exc_lem_rewrite1.r_func(x0) else ctxt_noexc_lem_rewrite1.r_func(x0)

val ctxt_exc_lem_rewrite = r_set_name("rewrite",s_seq_ctxtlem(ctxt_exc_lem_rewrite1))

val ctxt_noexc_lem_rewrite = r_set_name("rewrite",s_seq_ctxtlem(ctxt_noexc_lem_rewrite1))

def ctxt_lem_rewrite_fun (x0:Tlstate[List[Seq]]) = if(tlwithdefinedness) ctxt_exc_lem_rewrite.r_func(x0) else ctxt_noexc_lem_rewrite.r_func(x0)

/**
 * Context rules for the non-case list. The exc variant uses the excrg, excitl and excprg rules,
 * and both variants share par_ilv_com and nfpar_nfilv_com.
 */
val tl_exc_complex_reduced : List[TLRule] = List(excrg_dia_to_box,excrg_dia_expand,
  excrg_box_expand,excitl_varprogexpr_extractvars,excprg_call,excprg_itllet_dnf,excprg_call_norm,par_ilv_com,nfpar_nfilv_com)

val tl_noexc_complex_reduced : List[TLRule] = List(rg_dia_to_box,rg_dia_expand,
  rg_box_expand,itl_varprogexpr_extractvars,prg_call,prg_itllet,prg_call_norm,par_ilv_com,nfpar_nfilv_com)

/**
 * prop_complex_case is prepended, and ctl_pex_step receives the prepare function that matches its
 * variant.
 */
val tl_exc_complex_case_reduced : List[TLRule] = prop_complex_case ::: List(excitl_comp_term,nfpar_nfilv_ev_1,nfpar_nfilv_ev_2,nfpar_nfilv_newev_1,nfpar_nfilv_newev_2,
  nfpar_nfilv_live_1,nfpar_nfilv_live_2,ctl_pex_step(tl_exc_prepare),excprg_itlchslet_dnf,excprg_fullitlchslet_dnf)

val tl_noexc_complex_case_reduced : List[TLRule] = prop_complex_case ::: List(itl_comp_term,nfpar_nfilv_ev_1,nfpar_nfilv_ev_2,nfpar_nfilv_newev_1,nfpar_nfilv_newev_2,
  nfpar_nfilv_live_1,nfpar_nfilv_live_2,ctl_pex_step(tl_noexc_prepare),prg_itlchslet,prg_fullitlchslet)
  
/**
 * Each of these four rules becomes a separate rule in tl_rulelist; the step calculation is wrapped
 * in r_opt.
 */
val tl_exc_userrules : List[Tlrule[List[Seq],List[Seq]]] = tl_extract_liveness::
  tl_exc_rewrite::r_opt(tl_calculate_step)::seq_generalise::Nil

val tl_noexc_userrules : List[Tlrule[List[Seq],List[Seq]]] = tl_extract_liveness::
  tl_noexc_rewrite::r_opt(tl_calculate_step)::seq_generalise::Nil

/**
 * Everything here is merged into one rule by r_list_int; weakening is applied through tl_apply_sub
 * and renamed "weaken".
 */
val tl_exc_ctxtrules : List[Tlrule[List[Seq],List[Seq]]] = tl_extract_liveness::
  tl_list_context(tl_exc_complex_reduced)::tl_list_context_case(tl_exc_complex_case_reduced)::  
  tl_apply_context(lem_apply_lemma)::ctxt_exc_lem_rewrite::tl_apply_context(lem_rewrite_ctxt)::
  r_set_name("weaken",tl_apply_sub(tl_weaken))::tl_apply_context(prop_show_environment)::Nil
    
val tl_noexc_ctxtrules : List[Tlrule[List[Seq],List[Seq]]] = tl_extract_liveness::
  tl_list_context(tl_noexc_complex_reduced)::tl_list_context_case(tl_noexc_complex_case_reduced)::  
  tl_apply_context(lem_apply_lemma)::ctxt_noexc_lem_rewrite::tl_apply_context(lem_rewrite_ctxt)::
  r_set_name("weaken",tl_apply_sub(tl_weaken))::tl_apply_context(prop_show_environment)::Nil

val tl_exc_ctxtrule : Tlrule[List[Seq], List[Seq]] = r_list_int(tl_exc_ctxtrules)

val tl_noexc_ctxtrule : Tlrule[List[Seq], List[Seq]] = r_list_int(tl_noexc_ctxtrules)

/**
 * The name "TL" matters because std_mkctxtrule takes the wrapper's rule name from r_name.
 */
val tl_exc_replay_ctxtrule : Tlrule[List[Seq], List[Seq]] = r_set_name("TL",tl_exc_ctxtrule)

val tl_noexc_replay_ctxtrule : Tlrule[List[Seq], List[Seq]] = r_set_name("TL",tl_noexc_ctxtrule)

/**
 * Any fail inside the block gives Notestres: a non-main goal, a sequent that is not dynamic, a
 * non-TL argument, or a failing r_test. The first argument element supplies the path, which is
 * converted to a context path; the second is passed on as the rule argument. Aliases are reset,
 * and the last antecedent formula is named IND-HYP when the goal has an induction hypothesis.
 */
def std_test_arg(rule:Tlrule[List[Seq],List[Seq]])(seq:Seq,goalinfo:Goalinfo,devinfo:Devinfo,arg:Rulearg):Testresult =
	orl({ val goaltype = goalinfo.goaltype;
		if(goaltype != Maingoaltype || !seq.tl_dynp_seq || !arg.tlruleargp) fail;
		val path = arg.therulearglist.head.theints;
		val restarg = arg.therulearglist(1);
		val ctxtpath = seq.ctxt_convert_path_seq(path);
		val weakenp = 0;
	  Prettyprint.alias();
	  if(goalinfo.indhypp) Prettyprint.alias(seq.ant.last,"IND-HYP");

	  r_test(rule,Tlstate(List(seq),weakenp,false,ctxtpath,restarg,Nil,List(goalinfo),seq.vars,seq.allvars,devinfo));
		Oktestres},
	  Notestres)

/**
 * Uses an empty path and Emptyarg as the default argument.
 */
def std_test(rule:Tlrule[List[Seq],List[Seq]])(seq:Seq,ginfo:Goalinfo,devinfo:Devinfo):Testresult =
  std_test_arg(rule)(seq,ginfo,devinfo,Rulearglist(List(Intsarg(Nil),Emptyarg)))

/**
 * Builds the same initial state as std_test_arg, but without the goal checks. It applies the rule
 * and converts the final state into a rule result, using the rule's name and the original,
 * unconverted path.
 */
def std_rule_arg(rule:Tlrule[List[Seq],List[Seq]])(seq:Seq,goalinfo:Goalinfo,testres:Testresult,devinfo:Devinfo,arg:Rulearg):Ruleresult = {
	val path = arg.therulearglist.head.theints;
	val restarg = arg.therulearglist(1);
	val ctxtpath = seq.ctxt_convert_path_seq(path);
	val weakenp = 0;
  Prettyprint.alias();
  if(goalinfo.indhypp) Prettyprint.alias(seq.ant.last,"IND-HYP");

	val state = r_apply(rule,Tlstate(List(seq),weakenp,false,ctxtpath,restarg,Nil,List(goalinfo),seq.vars,seq.allvars,devinfo));
	r2k_state2ruleresult(seq,rule.r_name,path,state)}

def std_rule(rule:Tlrule[List[Seq],List[Seq]]):(Seq,Goalinfo,Testresult,Devinfo)=>Ruleresult =
	(seq,goalinfo,testres,devinfo) => std_rule_arg(rule)(seq,goalinfo,testres,devinfo,Rulearglist(List(Intsarg(Nil),Emptyarg)));

/**
 * Offered only on main goals; the plain and argument versions share the same state construction.
 */
def std_mkrule(rule:Tlrule[List[Seq],List[Seq]]):Anyrule =
	RuleWrapper(rule.r_name,Set(Maingoaltype),std_test(rule) _,std_rule(rule),std_test_arg(rule) _,std_rule_arg(rule) _,
	r2k_update_fun(rule.r_name) _)

// context rules are never offered directly; they are only applied with an explicit argument
def std_mkctxtrule(rule:Tlrule[List[Seq],List[Seq]]):Anyrule =
	RuleWrapper(rule.r_name,Set(Maingoaltype),KivRules.always_false_test _,(seq:Seq,goalinfo:Goalinfo,testres:Testresult,devinfo:Devinfo)=>fail,std_test_arg(rule) _,std_rule_arg(rule) _,
	r2k_update_fun(rule.r_name) _)

/**
 * The flag is read on every call. Four user rules plus the single "TL" context rule give five
 * Anyrules in either variant.
 */
def tl_rulelist() : List[Anyrule] = if(tlwithdefinedness) (tl_exc_userrules map std_mkrule) ::: List(std_mkctxtrule(tl_exc_replay_ctxtrule))
  else (tl_noexc_userrules map std_mkrule) ::: List(std_mkctxtrule(tl_noexc_replay_ctxtrule))

}
