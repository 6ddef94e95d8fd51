package kiv.tl

import kiv.util._
import kiv.expr._
import kiv.prog._
import kiv.mvmatch._
import kiv.tl.Param.{mksparam_state_app, sparam_default}

import kiv.printer.Prettyprint
import kiv.signature.{DefNewSig, MVentry}

import scala.collection.mutable.HashMap


/**
 * Most rules here follow one pattern: the test function of a lemma rule runs on the state, and its
 * result goes to the apply function. The lemma-based wrappers instead focus the state with a down
 * step, run the given rule there, and rebuild with the up step using the original state and the
 * match from the down step.
 */
object Seqprogs{
  import Genrule._
  import StrategyFct._
  import OperatorFct._
  import PropSimp._


/*************************************************************************
* let
**************************************************************************/

val prg_itllet_ctxtlem = s_path_prefix(List(1), prg_itllet_lem)

val prg_let_dis0 = primr_mlem("let dis", parsedvalue4376) 

def prg_let_dis_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   // The test step must run first, because its result is the only argument the apply step gets. A
   // failing test stops the rule before anything is rebuilt.
   val rulearg = prg_let_dis0.primr_testfunc(state)
   val rulestate = prg_let_dis0.primr_appfunc(state, rulearg)
   rulestate
}

def prg_let_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_let0.primr_testfunc(state)
   val rulestate = prg_let0.primr_appfunc(state, rulearg)
   rulestate
}

val prg_let_to_itllet0 = primr_mlem("let livesafe", parsedvalue4379)

def prg_let_to_itllet_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_let_to_itllet0.primr_testfunc(state)
   val rulestate = prg_let_to_itllet0.primr_appfunc(state, rulearg)
   rulestate
}

/*************************************************************************
* let ctxtlem
**************************************************************************/

def prg_let_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
{
    // The let lemma is applied below path List(1), so ruf sees only the focused part. Down and up
    // must use the same pstrat, since the up step reads the match mt produced by the down step.
    val pstrat = prims_path_prefix(List(1), prg_let_lem0)
    state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
}

/*************************************************************************
* let traverse
**************************************************************************/

def prg_let_traverse_tau_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
   // Each declaration index of the let is tried in turn, starting at 1, so a let with three
   // declarations yields 1, 2, 3. It differs from prg_let_ctxtlem_tau_fun only in the per-index
   // function and in using sfun_try2 instead of sfun_or2.
   mkstratfun_fold((state:Tlstate[Tlseq]) =>
      {  
         val left = state.st_obj.tlseq_expr
         // A non-let fails the whole fold. A let with no declarations gives an empty index list.
         if (!left.vlletp) Basicfuns.fail
         else List.range(1,left.prog.vdl.length+1)
      }, prg_let_lem_tau_i_fun, sfun_try2, sfun_abort[Tlseq])(ruf)


/*************************************************************************
* let ctxtlem tau 
**************************************************************************/

def prg_let_ctxtlem_tau_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
   mkstratfun_fold((state:Tlstate[Tlseq]) =>
      {  
         val left = state.st_obj.tlseq_expr
         if (!left.vlletp) Basicfuns.fail
         else List.range(1,left.prog.vdl.length+1)
      }, prg_let_ctxtlem_tau_i_fun, sfun_or2, sfun_abort[Tlseq])(ruf)


/*************************************************************************
* let ctxtlem tau i
**************************************************************************/

// the i-th initial value sits at path 0, 0, i-1, 1
def prg_let_ctxtlem_tau_i(i: Int): Strategy[Tlseq,Tlseq] =
      // For i = 2 the path is List(0, 0, 1, 1). The value i = 0 would give a negative path index,
      // so i must be between 1 and the number of declarations.
      s_path_prefix(List(0, 0, ListFct.dec(i), 1), prg_let_lem_tau_i(i))

def prg_let_ctxtlem_tau_i_fun(i: Int): (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[Tlseq] => Tlstate[Tlseq]) = 
      // This is the same path as in prg_let_ctxtlem_tau_i. The two must change together, or the
      // focused term and the rebuilt declaration disagree.
      prims_to_sfun(prims_path_prefix(List(0, 0, ListFct.dec(i), 1), primstrat_let_tau_i(i)))

/*************************************************************************
* let lem tau i
**************************************************************************/

def prg_let_lem_tau_app(appf: () => Tlstate[Tlseq], i: Int, env:Expr, a_vl:List[Xov], prg:PExpr, vdcl:Vdecl): Tlstate[Tlseq] = {
      // The sub-rule result is computed here, only when this option is chosen. Only its expression
      // is kept, and the environment comes from the original conclusion. Declaration i is rebuilt
      // as a plain declaration of the same variable.
      val pstate = appf()
      val out = pstate.st_obj
      val pxpr = ExprConstrs.mkvarprogexpr(a_vl, Let(Basicfuns.set(i, ProgConstrs.mkvardecl(vdcl.vari, out.tlseq_expr), prg.vdl), prg.prog))
      val prm = Tlseq(env, pxpr)
      pstate.setSt_obj(prm)
   }

/**
 * This does the same rebuild as prg_let_lem_tau_app, but on a state that is already computed. It
 * is used by the up step of primstrat_let_tau_i.
 */
def prg_let_lem_tau_app_fun(pstate:Tlstate[Tlseq], i: Int, env:Expr, a_vl:List[Xov], prg:PExpr, vdcl:Vdecl): Tlstate[Tlseq] = {
      val out = pstate.st_obj
      val pxpr = ExprConstrs.mkvarprogexpr(a_vl, Let(Basicfuns.set(i, ProgConstrs.mkvardecl(vdcl.vari, out.tlseq_expr), prg.vdl), prg.prog))
      val prm = Tlseq(env, pxpr)
      pstate.setSt_obj(prm)
   }

// tests the subrule on the i-th initial value of the let
def prg_let_lem_tau_tst(name: String, i: Int, subrule_f: Tlrule[Tlseq,Tlseq], state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] =
  {
      // Declaration numbers are 1-based. The rule fails unless i lies in 1 to the number of
      // declarations and the chosen one is a plain declaration with a term, not a random one.
      val conc = state.st_obj
      val env= conc.tlseq_env
      val xpr = conc.tlseq_expr
      if (!xpr.vlletp) Basicfuns.fail

      val prg = xpr.prog
      val a_vl = xpr.vl
      val inits = prg.vdl
      if (i < 1 || inits.length < i) Basicfuns.fail
      val vdcl = inits(i-1)
      if (!vdcl.vardeclp) Basicfuns.fail
      val tau = vdcl.termAsExpr

      val subconc = Tlseq(env, tau)

      // The sub-rule runs on a sequent with the same environment, whose expression is only the
      // i-th initial value. Each option it returns is wrapped so that applying it rebuilds the
      // whole let.
      val opts = r_test(subrule_f, state.setSt_obj(subconc))
      opts.map(opt =>
      {
          val optname = if (opt._1 == "") name else opt._1
          ( opt._1, () => prg_let_lem_tau_app(opt._2, i, env, a_vl, prg, vdcl))
      })

  }

def primstrat_let_tau_i(i: Int): Primstrategy[Tlseq,Tlseq] = 
         // The down step makes the same checks as prg_let_lem_tau_tst. It returns an empty match,
         // so the up step gets nothing from mt.
         new Primstrategy(Hashval.hashval_vl_let, (state: Tlstate[Tlseq]) => 
  {
      val conc = state.st_obj
      val env= conc.tlseq_env
      val xpr = conc.tlseq_expr
      if (!xpr.vlletp) Basicfuns.fail

      val prg = xpr.prog
      val inits = prg.vdl
      if (i < 1 || inits.length < i) Basicfuns.fail
      val vdcl = inits(i-1)
      if (!vdcl.vardeclp) Basicfuns.fail
      val tau = vdcl.termAsExpr

      val subconc = Tlseq(env, tau)
      (state.setSt_obj(subconc), Mv.newMVMatch)
   }
, (oldstate: Tlstate[Tlseq], mt: HashMap[MVentry, Any], state: Tlstate[Tlseq]) =>
  {
      // The up step reads the let from oldstate without repeating the checks, so oldstate must be
      // the state the down step accepted.
      val conc = oldstate.st_obj
      val env= conc.tlseq_env
      val xpr = conc.tlseq_expr
      val prg = xpr.prog
      val a_vl = xpr.vl
      val inits = prg.vdl
      val vdcl = inits(i-1)
      prg_let_lem_tau_app_fun(state, i, env, a_vl, prg, vdcl)
   }
)

def prg_let_lem_tau_i(i: Int): Strategy[Tlseq,Tlseq] = 
{ val name = Prettyprint.lformat("let lem tau ~A", i)
         // The rule name carries i, so each index gets its own name, such as "let lem tau 2".
         new Strategy(Hashval.hashval_vl_let, (subrule_f : Tlrule[Tlseq,Tlseq]) =>
            r_make(name, prg_let_lem_tau_tst(name, i, subrule_f, _)
, Hashval.hashval_vl_let))
}

def prg_let_lem_tau_i_fun(i: Int): (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[Tlseq] => Tlstate[Tlseq]) =
      prims_to_sfun(primstrat_let_tau_i(i))

/*************************************************************************
* let remains
**************************************************************************/

def prg_let_simp_tau_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_let_traverse_tau_fun(prop_simplifier_ext_fun)(state)

val prg_let_false0 = primr_mlem("let false", parsedvalue4390) 

def prg_let_false_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_let_false0.primr_testfunc(state)
   val rulestate = prg_let_false0.primr_appfunc(state, rulearg)
   rulestate
}

def prg_let_empty_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_let_empty0.primr_testfunc(state)
   val rulestate = prg_let_empty0.primr_appfunc(state, rulearg)
   rulestate
}

/*************************************************************************
* itllet let contract
**************************************************************************/

// declarations of vdcls1 that vdcls2 redeclares are dropped
def prg_itllet_let_contract_app(vdcls1: List[Vdecl], vdcls2: List[Vdecl]): List[Vdecl] =
{
    // For vdcls1 = [x, y] and vdcls2 = [y, z] the result is [x, y, z], with the declaration of y
    // taken from vdcls2. The remaining declarations of vdcls1 come first, then all of vdcls2, each
    // in its own order.
    val vdcls2_vs = vdcls2.map(_.vari)
    val vdcls = vdcls1.filterNot(vdcl => vdcls2_vs.contains(vdcl.vari))
    vdcls ::: vdcls2
}

def prg_itllet_let_contract_tst(in: (List[Vdecl], List[Vdecl])): () => List[Vdecl] =
{
    val vdcls1 = in._1
    val vdcls2 = in._2
    val vdcls1_vs = vdcls1.map(_.vari)
    // Random declarations have no initial term, so only the plain declarations of vdcls2
    // contribute free variables.
    val inits2_vs = Primitive.FlatMap((expr: Expr) => expr.free, vdcls2.filterNot(_.rvardeclp).map(_.termAsExpr))
    // Contraction fails if any initial value in vdcls2 has a free variable declared in vdcls1. The
    // merge is returned as a thunk, so it is only computed when the rule is applied.
    if (!Primitive.disjoint_eq(vdcls1_vs, inits2_vs)) Basicfuns.fail
    () => prg_itllet_let_contract_app(vdcls1, vdcls2)
}

def prg_itllet_let_contract_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_itllet_let_contract0.primr_testfunc(state)
   val rulestate = prg_itllet_let_contract0.primr_appfunc(state, rulearg)
   rulestate
}

def prg_let_const_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_let_const0.primr_testfunc(state)
   val rulestate = prg_let_const0.primr_appfunc(state, rulearg)
   rulestate
}

val prg_last_let0 = prop_primmlem_pre("last let", parsedvalue3725) 

def prg_last_let_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_last_let0.primr_testfunc(state)
   val rulestate = prg_last_let0.primr_appfunc(state, rulearg)
   rulestate
}

/*************************************************************************
* let extract
**************************************************************************/

def prg_let_extract_live(live_f: Tlrule[Tlseq,Tlseq], safe_f: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
   // Order matters here. The let is first turned into an itllet, then live_f runs inside the
   // itllet lemma, and prg_itllet_live comes last.
   r_set_name("let extract live",
              r_seq2(prg_let_to_itllet,
                     r_seq2(s_apply(prg_itllet_lem, live_f), prg_itllet_live)))

def prg_let_extract_live_ctxt(live_f: Tlrule[Tlseq,Tlseq], safe_f: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
   // This is the same sequence as prg_let_extract_live, but live_f runs through
   // prg_itllet_ctxtlem, below path List(1).
   r_set_name("let extract live ctxt",
              r_seq2(prg_let_to_itllet,
                     r_seq2(s_apply(prg_itllet_ctxtlem, live_f), prg_itllet_live)))

def prg_let_extract_safe(live_f: Tlrule[Tlseq,Tlseq], safe_f: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
   // This is the safe counterpart. safe_f runs inside the itllet lemma, and prg_itllet_safe comes
   // last.
   r_set_name("let extract safe",
              r_seq2(prg_let_to_itllet,
                     r_seq2(s_apply(prg_itllet_lem, safe_f), prg_itllet_safe)))

def prg_let_extract_safe_ctxt(live_f: Tlrule[Tlseq,Tlseq], safe_f: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
   // This is the same sequence as prg_let_extract_safe, but safe_f runs below path List(1) through
   // prg_itllet_ctxtlem.
   r_set_name("let extract safe ctxt",
              r_seq2(prg_let_to_itllet,
                     r_seq2(s_apply(prg_itllet_ctxtlem, safe_f), prg_itllet_safe)))

/*************************************************************************
* or
**************************************************************************/

val prg_itlpor_lem_10 = prims_lem("or lem 1", parsedvalue4496)
val prg_itlpor_lem_20 = prims_lem("or lem 2", parsedvalue4497)

val prg_itlpor0 = primr_mlem("itlpor", parsedvalue4498)

def prg_itlpor_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{  val (downstate, mt) = prg_itlpor_lem_10.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_itlpor_lem_10.prims_upfun(state, mt, rulestate)
}

def prg_itlpor_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   // Lemma 1 is focused at path List(0) and lemma 2 at List(1), here and for por. The choose
   // lemmas use List(1), List(2) and List(3) instead.
   val pstrat = prims_path_prefix(List(0), prg_itlpor_lem_10)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_itlpor_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_itlpor_lem_20.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_itlpor_lem_20.prims_upfun(state, mt, rulestate)
}

def prg_itlpor_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(1), prg_itlpor_lem_20)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_itlpor_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_itlpor0.primr_testfunc(state)
   val rulestate = prg_itlpor0.primr_appfunc(state, rulearg)
   rulestate
}


/*************************************************************************
* por
**************************************************************************/

val prg_por_lem_10 = prims_lem("or lem 1", parsedvalue3496)
val prg_por_lem_20 = prims_lem("or lem 2", parsedvalue3497)

val prg_por0 = primr_mlem("por", parsedvalue3498)

def prg_por_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{  val (downstate, mt) = prg_por_lem_10.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_por_lem_10.prims_upfun(state, mt, rulestate)
}

def prg_por_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(0), prg_por_lem_10)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_por_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_por_lem_20.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_por_lem_20.prims_upfun(state, mt, rulestate)
}

def prg_por_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(1), prg_por_lem_20)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_por_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_por0.primr_testfunc(state)
   val rulestate = prg_por0.primr_appfunc(state, rulearg)
   rulestate
}

val prg_last_por0 = prop_primmlem_pre("last or", parsedvalue3525) 

def prg_last_por_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_last_por0.primr_testfunc(state)
   val rulestate = prg_last_por0.primr_appfunc(state, rulearg)
   rulestate
}

val exprprog_or_dis0 = primr_mlem("exprprog or dis", parsedvalue4499) 

def exprprog_or_dis_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = exprprog_or_dis0.primr_testfunc(state)
   val rulestate = exprprog_or_dis0.primr_appfunc(state, rulearg)
   rulestate
}

/*************************************************************************
* prg-pl
**************************************************************************/

val prg_pl0 = primr_pmlem("prg-pl", parsedvalue4500, sparam_default)

def prg_pl_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_pl0.primr_testfunc(state)
   val rulestate = prg_pl0.primr_appfunc(state, rulearg)
   rulestate
}

/*************************************************************************
* itlchs
**************************************************************************/

val prg_itlchs_lem_10 = prims_lem("itlchs lem 1", parsedvalue4501)
val prg_itlchs_lem_20 = prims_lem("itlchs lem 2", parsedvalue4502)

def prg_itlchs_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{  val (downstate, mt) = prg_itlchs_lem_10.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_itlchs_lem_10.prims_upfun(state, mt, rulestate)
}

def prg_itlchs_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   // The choose lemmas are focused at List(1) and List(2), and the full choose variants add lemma
   // 3 at List(3).
   val pstrat = prims_path_prefix(List(1), prg_itlchs_lem_10)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_itlchs_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_itlchs_lem_20.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_itlchs_lem_20.prims_upfun(state, mt, rulestate)
}

def prg_itlchs_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(2), prg_itlchs_lem_20)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_itlchs_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_itlchs0.primr_testfunc(state)
   val rulestate = prg_itlchs0.primr_appfunc(state, rulearg)
   rulestate
}

/**
 * The result of prg_itlchs_fun is post-processed with prg_itllet_fun through
 * prop_dis_noenv_lem_1_fun.
 */
def prg_itlchslet_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
  OperatorFct.rfun_post2(prg_itlchs_fun, PropBasic.prop_dis_noenv_lem_1_fun(prg_itllet_fun))(state)

/*************************************************************************
* fullitlchs
**************************************************************************/

val prg_fullitlchs_lem_10 = prims_lem("fullitlchs lem 1", parsedvalue4504)
val prg_fullitlchs_lem_20 = prims_lem("fullitlchs lem 2", parsedvalue4505)
val prg_fullitlchs_lem_30 = prims_lem("fullitlchs lem 3", parsedvalue4506)

def prg_fullitlchs_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{  val (downstate, mt) = prg_fullitlchs_lem_10.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_fullitlchs_lem_10.prims_upfun(state, mt, rulestate)
}

def prg_fullitlchs_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(1), prg_fullitlchs_lem_10)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_fullitlchs_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_fullitlchs_lem_20.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_fullitlchs_lem_20.prims_upfun(state, mt, rulestate)
}

def prg_fullitlchs_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(2), prg_fullitlchs_lem_20)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_fullitlchs_lem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_fullitlchs_lem_30.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_fullitlchs_lem_30.prims_upfun(state, mt, rulestate)
}

def prg_fullitlchs_ctxtlem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(3), prg_fullitlchs_lem_30)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_fullitlchs_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_fullitlchs0.primr_testfunc(state)
   val rulestate = prg_fullitlchs0.primr_appfunc(state, rulearg)
   rulestate
}

/*************************************************************************
* chs
**************************************************************************/

val prg_chs_lem_10 = prims_lem("chs lem 1", parsedvalue3501)
val prg_chs_lem_20 = prims_lem("chs lem 2", parsedvalue3502)

def prg_chs_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{  val (downstate, mt) = prg_chs_lem_10.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_chs_lem_10.prims_upfun(state, mt, rulestate)
}

def prg_chs_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(1), prg_chs_lem_10)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_chs_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_chs_lem_20.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_chs_lem_20.prims_upfun(state, mt, rulestate)
}

def prg_chs_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(2), prg_chs_lem_20)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_chs_app(vl:List[Xov]) : List[Vdecl] = 
{
    // Every chosen variable becomes a random declaration, and an empty list gives no declarations.
    val vdl0 = vl.map(x => Rvardecl(x))
    vdl0
}

def prg_chs_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_chs0.primr_testfunc(state)
   val rulestate = prg_chs0.primr_appfunc(state, rulearg)
   rulestate
}

def prg_chslet_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = 
  // Unlike prg_itlchslet_fun, the let is first turned into an itllet by prg_let_to_itllet_fun
  // before prg_itllet_fun runs.
  OperatorFct.rfun_post2(prg_chs_fun, PropBasic.prop_dis_noenv_lem_1_fun(OperatorFct.rfun_seq2(prg_let_to_itllet_fun, prg_itllet_fun)))(state)

/*************************************************************************
* fullchs
**************************************************************************/

val prg_fullchs_lem_10 = prims_lem("fullchs lem 1", parsedvalue3504)
val prg_fullchs_lem_20 = prims_lem("fullchs lem 2", parsedvalue3505)
val prg_fullchs_lem_30 = prims_lem("fullchs lem 3", parsedvalue3506)


def prg_fullchs_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{  val (downstate, mt) = prg_fullchs_lem_10.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_fullchs_lem_10.prims_upfun(state, mt, rulestate)
}

def prg_fullchs_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(1), prg_fullchs_lem_10)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_fullchs_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_fullchs_lem_20.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_fullchs_lem_20.prims_upfun(state, mt, rulestate)
}

def prg_fullchs_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(2), prg_fullchs_lem_20)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_fullchs_lem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{                                    
   val (downstate, mt) = prg_fullchs_lem_30.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_fullchs_lem_30.prims_upfun(state, mt, rulestate)
}

def prg_fullchs_ctxtlem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   val pstrat = prims_path_prefix(List(3), prg_fullchs_lem_30)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

def prg_fullchs_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_fullchs0.primr_testfunc(state)
   val rulestate = prg_fullchs0.primr_appfunc(state, rulearg)
   rulestate
}

val prg_last_fullchs0 = prop_primmlem_pre("last choose", parsedvalue2525) 

def prg_last_fullchs_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_last_fullchs0.primr_testfunc(state)
   val rulestate = prg_last_fullchs0.primr_appfunc(state, rulearg)
   rulestate
}

/*************************************************************************
* atomic
**************************************************************************/

def prg_atomic_fun(state:Tlstate[Tlseq]): Tlstate[Tlseq] =
{
   val rulearg = prg_atomic_ptl_rule.primr_testfunc(state)
   val rulestate = prg_atomic_ptl_rule.primr_appfunc(state, rulearg)
   rulestate
}

def param_atomic_app(in_tl_state : Tlstate[(List[Xov],Prog)]) : Tlstate[((Prog,List[Xov]),(Expr,Prog))] = {
         val (vl2, alpha) = in_tl_state.st_obj
         // The fresh flexible variables must avoid both vl2 and every variable of alpha. The same
         // list serves as patterns and as forbidden names.
         val pats = vl2 ++ alpha.vars
         val forbs = pats;
            val new_flex_vars = DefNewSig.new_xov_list(vl2, pats, forbs, true);
            // Static variables are drawn using the state's variables and device info, avoiding all
            // variables of alpha.
            val new_stat_vars = Variables.get_new_static_vars_if_needed(vl2, in_tl_state.st_vars,  alpha.allvars, in_tl_state.st_devinfo);

			// beta first assigns vl2 to the static variables, then runs alpha with vl2 replaced by
			// them. Map2 pairs by position, so new_stat_vars needs one entry per variable of vl2.
			val beta = Comp(Parasg1(Primitive.Map2((x: Xov, y: Expr) => Asg(x, y), new_stat_vars, vl2)), alpha.replace_prog(vl2, new_stat_vars,  true));
			// psi is a diamond over beta whose postcondition equates each static variable with the
			// new flexible variable at the same position.
			val beta_psi = Diae(beta, Exprfuns.mk_con_equation(new_stat_vars, new_flex_vars), ExceptionSpecification.default_dia);
			// The final parallel assignment copies the new flexible variables back into vl2, again
			// by position.
			val parasg = Parasg1(Primitive.Map2((x: Xov, y: Expr) => Asg(x, y), vl2, new_flex_vars));
			// The tuple shape ((beta, flexible vars), (psi, parasg)) must match out_pat in
			// sparam_atomic.
			in_tl_state.setSt_obj(((beta, new_flex_vars), (beta_psi, parasg)))
		}

// inputs: vl2 and alpha; outputs: the program beta with the new flexible variables,
// and the formula psi with the parallel assignment to the new flexible variables
def sparam_atomic(in_vl2: PatVl, in_alpha: PatProg, out_beta: PatProg, out_vl: PatVl, out_psi: PatExpr, out_parasg: PatProg): Tlstate[HashMap[MVentry, Any]]=>(() => Tlstate[HashMap[MVentry, Any]]) = 
{
    val in_pat = new PatPair(in_vl2, in_alpha);
    // This must mirror the tuple from param_atomic_app: out_beta pairs with out_vl, and out_psi
    // with out_parasg.
    val out_pat = new PatPair(new PatPair(out_beta, out_vl), new PatPair(out_psi, out_parasg));
    val spat = mksparam_state_app(in_pat,out_pat,param_atomic_app);
    spat
}

/*************************************************************************
* if
**************************************************************************/

val prg_if_lem_10 = prims_lem("if lem 1", parsedvalue4508)

def prg_if_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    state =>
{  val (downstate, mt) = prg_if_lem_10.prims_downfun(state)
   val rulestate = ruf(downstate)
   prg_if_lem_10.prims_upfun(state, mt, rulestate)
}

def prg_if_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
{ 
   // Lemma 1 for if is focused at path List(0).
   val pstrat = prims_path_prefix(List(0), prg_if_lem_10)
   state => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
   }
}

}
