/*
 * Builds temporal-logic rules for quantifiers and equations: existential steps over tl-dnf, moving
 * an existential past \F, and rewriting a term by equal terms found in its environment. Most rules
 * start as a parsed pattern lemma turned into a primitive rule, whose test function runs on the
 * state and whose apply function consumes the test result. Each such rule is wrapped as a Tlrule
 * that offers one named, deferred alternative. Composite rules chain these through sequencing and
 * sub-rule application, and each has a _fun twin that applies directly. The lists in the middle
 * group rules with hash values for simplification, splitting and extraction.
 */
package kiv.tl

import kiv.util._
import kiv.parser._
import kiv.expr.{Expr, Xov}
import kiv.printer.Prettyprint._
import PropSimp._
import kiv.mvmatch._
import kiv.mvmatch.PatPair.toPatPair
import PropBasic._
import kiv.signature.GlobalSig._
import Basicfuns._
import kiv.util.Primitive._
import Param._
import OperatorFct._
import StrategyFct._
import Genrule._
import FolBasic._
import FolSimp._

object Fol {
private val parsedvalue4375 = Parse.parse_patexpr("""    (ex $vl. tl-dnf($tau, $blck, \X $phi))
              <-> (all $vl1. $tau1 -> ex $vl2. tl-dnf($tau2, $blck, \X $phi))""")
val fol_ex_step_h0 =
     primr_cnfp(primr_pmlem("ex step", 
	       parsedvalue4375,
               mksparam((vlmv,taumv), (new PatPair(vl1mv,tau1mv), new PatPair(vl2mv,tau2mv)), fol_ex_inst_tst)))
/**
 * The test runs eagerly, so a non-matching state fails before any alternative is offered, while
 * the application waits inside the thunk; the other lemma rules below repeat this wrapping.
 */
val fol_ex_step_h = 
 new Tlrule(fol_ex_step_h0.primr_hash, fol_ex_step_h0.primr_name, 
 (state : Tlstate[Tlseq]) => {
		  val rulearg = fol_ex_step_h0.primr_testfunc apply state
		  List((fol_ex_step_h0.primr_name,
		        () => fol_ex_step_h0.primr_appfunc (state, rulearg))) } )
/**
 * After the helper rewrites the goal, fol_all_lem is applied with fol_ex_nil as its inner rule;
 * fol_ex_step_fun mirrors this same chain as direct functions.
 */
val fol_ex_step = r_set_name ("ex step", r_post2(fol_ex_step_h, s_apply(fol_all_lem, fol_ex_nil)))

private val parsedvalue4376 = Parse.parse_patexpr("""    (ex $vl. tl-dnf($tau, $blck, last))
             <-> tl-dnf(ex $vl0. $tau1, $blck0, last)""")
val fol_exx_last0 =
    // The side parameters run in order: a check on $vl, then a split of $tau and $blck into $tau0
    // and $blck0, then fol_exx_lst_app computes $vl0 and $tau1 from $vl and $tau0.
    primr_pmlem("exx last", parsedvalue4376,
            sparam_and(sparam_notxl(vlmv), sparam_seq(sparam_last(taumv, blckmv, tau0mv, blck0mv), 
            mksparam_state_app((vlmv,tau0mv),(vl0mv,tau1mv), fol_exx_lst_app))))
val fol_exx_last = 
 new Tlrule(fol_exx_last0.primr_hash, fol_exx_last0.primr_name, 
 (state : Tlstate[Tlseq]) => { 
                  val rulearg = fol_exx_last0.primr_testfunc apply state
		  List((fol_exx_last0.primr_name,
		        () => fol_exx_last0.primr_appfunc (state, rulearg))) } )

private val parsedvalue4377 = Parse.parse_patexpr("""    (ex $vl. tl-dnf($tau, $blck, \X $phi))
             <-> ex $vl2. tl-dnf(ex $vl0. $tau0, $blck, \X ex $vl1. $tau1 and $phi)""")
val fol_exx_step0 =
    primr_pmlem("exx step", parsedvalue4377,
             sparam_and(sparam_notxl(vlmv), sparam_and(sparam_stp(taumv, blckmv),
             mksparam_state((vlmv,new PatPair(taumv,phimv)),
                            (vl2mv,new PatPair(new PatPair(vl0mv,tau0mv),new PatPair(vl1mv,tau1mv))),
                            fol_exx_stp_tst))))
val fol_exx_step = 
 new Tlrule(fol_exx_step0.primr_hash, fol_exx_step0.primr_name, 
 (state : Tlstate[Tlseq]) => {
                  val rulearg = fol_exx_step0.primr_testfunc apply state
		  List((fol_exx_step0.primr_name,
		        () => fol_exx_step0.primr_appfunc (state, rulearg))) } )

private val parsedvalue4378 = Parse.parse_patexpr("""    (ex $vl. tl-dnf($tau, $blck, \W $phi))
             <-> (ex $vl. tl-dnf($tau, $blck, last)) or (ex $vl. tl-dnf($tau, $blck, \X $phi))""")
val fol_exx_wstep0_h =
    primr_pmlem("exx wstep", parsedvalue4378,
            sparam_notxl(vlmv))
val fol_exx_wstep_h = 
 new Tlrule(fol_exx_wstep0_h.primr_hash, fol_exx_wstep0_h.primr_name, 
 (state : Tlstate[Tlseq]) => {
                  val rulearg = fol_exx_wstep0_h.primr_testfunc apply state
		  List((fol_exx_wstep0_h.primr_name,
		        () => fol_exx_wstep0_h.primr_appfunc (state, rulearg))) } )
/**
 * The weak-next form is first split into a last disjunct and a strong-next disjunct; exx last then
 * handles the first and exx step the second, and fol_exx_wstep_fun keeps the same order.
 */
val fol_exx_wstep = r_seq(List(fol_exx_wstep_h,
                        s_apply(prop_dis_lem_1, fol_exx_last),
                        s_apply(prop_dis_lem_2, fol_exx_step)))

/**
 * The lemma moves ex $vl off \F $tau, which is only sound when $vl does not occur free in $tau;
 * fol_ex_live_tst checks this.
 */
private val parsedvalue4379 = Parse.parse_patexpr("(ex $vl. ex $vl0. \\F $tau and $phi) -> ex $vl0. \\F $tau and ex $vl. $phi")
val fol_ex_live0 =
    primr_pmlem("ex live",
                parsedvalue4379,
                   mksparam_state_tst((vlmv,taumv), fol_ex_live_tst))
val fol_ex_live = 
 new Tlrule(fol_ex_live0.primr_hash, fol_ex_live0.primr_name, 
 (state : Tlstate[Tlseq]) => {
                  val rulearg = fol_ex_live0.primr_testfunc apply state
		  List((fol_ex_live0.primr_name,
		        () => fol_ex_live0.primr_appfunc (state, rulearg))) } )

/**
 * Only the expression of the sequent changes, and env is kept, so the equations that were used
 * stay available for later steps.
 */
def fol_eq_ins_app[A](env:Expr, tau:Expr, state:Tlstate[A]) = state.setSt_obj(Tlseq(env,tau))
/**
 * Offers one alternative per term linked to the expression through equations in env, and each
 * alternative swaps in that term. For env x = y, y = 3 and expression x, the choices are y and 3.
 * Non-equations in env are ignored, and fail is called when no equation reaches the expression.
 */
def fol_eq_ins_tst(state:Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
  val in = state.st_obj
  val env = in.tlseq_env
  val tau = in.tlseq_expr
  val eqs = remove_if_not_con((x:Expr)=>x.eqp,env)
  val taus = fol_eq_trans(tau,eqs)
  if (taus==Nil) fail
  taus.map(x => (lformat ("eq ins '~A'", x), () => fol_eq_ins_app(env,x,state)))
}
val fol_eq_ins = r_make("",fol_eq_ins_tst,Hashval.hashval_none)

private val parsedvalue4380 = Parse.parse_patexpr("$tau = $tau <-> true")
val fol_eq_ref0 =
    primr_mlem("eq ref", parsedvalue4380)
val fol_eq_ref = 
 new Tlrule(fol_eq_ref0.primr_hash, fol_eq_ref0.primr_name, 
 (state : Tlstate[Tlseq]) => {
                  val rulearg = fol_eq_ref0.primr_testfunc apply state
		  List((fol_eq_ref0.primr_name,
		        () => fol_eq_ref0.primr_appfunc (state, rulearg))) } )
/** constant: operator, number, string or application built only from constants */
def constxprp(xpr:Expr) : Boolean = xpr.opp || xpr.numintp || xpr.numstringp || 
        xpr.app && xpr.apexprs.forall(constxprp)
/**
 * Like fol_eq_ins_tst, but it only accepts a non-constant expression and only targets constant
 * terms. In the example above only 3 would remain, assuming it counts as a number. An expression
 * that is already constant fails at once, so one constant is never rewritten into another.
 */
def fol_eq_ins_const_tst(state:Tlstate[Tlseq]) = {
  val in = state.st_obj
  val env = in.tlseq_env
  val tau = in.tlseq_expr
  if (constxprp(tau)) fail
  val eqs = remove_if_not_con((x:Expr)=>x.eqp,env)
  val taus = fol_eq_trans(tau,eqs).filter(constxprp)
  if (taus==Nil) fail
  taus.map(x => (lformat ("eq ins const '~A'", x), () => fol_eq_ins_app(env,x,state)))
}
val fol_eq_ins_const = r_make("",
                              fol_eq_ins_const_tst,Hashval.hashval_none)

val fol_complex_case = List(fol_all_inst)
/**
 * Each rule here is paired, under the same hash value, with its direct function form in
 * fol_complex_simp_funs.
 */
val fol_complex_simps = List(r_to_nhr(Hashval.hashval_equiv,"eq ref",fol_eq_ref),                              r_to_nhr(Hashval.hashval_none,"",fol_eq_ins_const))
val fol_complex_simp_funs = List((Hashval.hashval_equiv,fol_eq_ref_fun _),
                                 (Hashval.hashval_none,fol_eq_ins_const_fun _))

/**
 * ex dis is the only split rule, and its hash key matches the fol_ex_dis_fun entry in
 * fol_split_funs.
 */
val fol_splits = List(r_to_nhr(Hashval.hashval_ex,"ex dis",fol_ex_dis))
val fol_split_funs = List((Hashval.hashval_ex,fol_ex_dis_fun _))
val fol_cases = Nil

/**
 * Rewrites with fol_ex_lem, using live_f inside it, and then applies fol_ex_live to the result;
 * the ctxt variant differs only in using fol_ex_ctxtlem.
 */
def fol_ex_extract_live[A](live_f:Tlrule[Tlseq,Tlseq], safe_f:A) =
 r_set_name ("ex extract live", r_seq2(s_apply(fol_ex_lem, live_f),fol_ex_live))
def fol_ex_extract_live_ctxt[A](live_f:Tlrule[Tlseq,Tlseq], safe_f:A) =
  r_set_name ("ex extract live ctxt", r_seq2(s_apply(fol_ex_ctxtlem, live_f),fol_ex_live))
val fol_extract_lives = List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq])=>Tlrule[Tlseq,Tlseq]](fol_ex_extract_live)
val fol_extract_lives_ctxt = List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq])=>Tlrule[Tlseq,Tlseq]](fol_ex_extract_live_ctxt)
val fol_extract_safes = List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq])=>Tlrule[Tlseq,Tlseq]]()
val fol_extract_safes_ctxt = List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq])=>Tlrule[Tlseq,Tlseq]]()

/** terms connected to taus by a chain of the equations eqs, excluding taus themselves */
def fol_eq_trans_h(taus:List[Expr], eqs:List[Expr]) : List[Expr] = taus match {
  case Nil => Nil
  case _ =>    
    // Equations that touch the current frontier yield its neighbours, and only the untouched ones
    // go into the recursion. Each equation is therefore used once, and the list shrinks until no
    // equation touches the frontier and recursion ends with Nil. Earlier terms cannot come back,
    // because every equation that mentioned them was already consumed. Tracing x with x = y, y =
    // 3: the frontier goes x, then y, then 3, then empty, which yields y and 3.
    val (pos_eqs,neg_eqs) = eqs.partition(x=> taus.contains(x.term1) || taus.contains(x.term2))
    val new_taus = detdifference(detunion(pos_eqs.map(_.term1),pos_eqs.map(_.term2)),taus)
    detunion(new_taus,fol_eq_trans_h(new_taus,neg_eqs))
}    

def fol_eq_trans(tau:Expr, eqs:List[Expr]) : List[Expr] = fol_eq_trans_h(List(tau), eqs)

/**
 * Direct form used for simplification: it makes the same checks as fol_eq_ins_const_tst but
 * applies the first constant found instead of listing choices.
 */
def fol_eq_ins_const_tst_fun(state:Tlstate[Tlseq]) = {
  val in = state.st_obj
  val env = in.tlseq_env
  val tau = in.tlseq_expr
  if (constxprp(tau)) fail
  val eqs = remove_if_not_con((x:Expr)=>x.eqp,env)
  val taus = fol_eq_trans(tau,eqs).filter(constxprp)
  if (taus==Nil) fail
  fol_eq_ins_app(env,taus.head,state)
}
def fol_eq_ins_const_fun(x0 : Tlstate[Tlseq]) = fol_eq_ins_const_tst_fun(x0)

def fol_ex_step_h_fun(state : Tlstate[Tlseq]) = {
   val rulearg = fol_ex_step_h0.primr_testfunc apply state
   val rulestate = fol_ex_step_h0.primr_appfunc (state, rulearg)
   rulestate }
def fol_ex_step_fun(x0:Tlstate[Tlseq]) = 
    rfun_post2(fol_ex_step_h_fun _, fol_all_lem_fun(fol_ex_nil_fun))(x0)

def fol_exx_last_fun(state : Tlstate[Tlseq]) = {
   val rulearg = fol_exx_last0.primr_testfunc apply state
   val rulestate = fol_exx_last0.primr_appfunc (state, rulearg)
   rulestate }
def fol_exx_step_fun(state : Tlstate[Tlseq]) = {
   val rulearg = fol_exx_step0.primr_testfunc apply state
   val rulestate = fol_exx_step0.primr_appfunc (state, rulearg)
   rulestate }
def fol_exx_wstep_h_fun(state : Tlstate[Tlseq]) = {
   val rulearg = fol_exx_wstep0_h.primr_testfunc apply state
   val rulestate = fol_exx_wstep0_h.primr_appfunc (state, rulearg)
   rulestate }
def fol_exx_wstep_fun(x0:Tlstate[Tlseq]) = 
    rfun_seq((fol_exx_wstep_h_fun _:: prop_dis_lem_1_fun(fol_exx_last_fun _):: 
              List(prop_dis_lem_2_fun(fol_exx_step_fun _))))(x0)

/**
 * The state object is the pair of the quantified variables and the term under \F, and the test
 * holds only when none of the variables is free in that term.
 */
def fol_ex_live_tst(state:Tlstate[(List[Xov], Expr)]) = { val (ys,tau) = state.st_obj
                                                          disjoint_eq(ys,tau.free)}
def fol_ex_live_fun(state : Tlstate[Tlseq]) = {
   val rulearg = fol_ex_live0.primr_testfunc apply state
   val rulestate = fol_ex_live0.primr_appfunc (state, rulearg)
   rulestate }
    
}
