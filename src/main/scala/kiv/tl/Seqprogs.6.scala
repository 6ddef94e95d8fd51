package kiv.tl

import kiv.expr._
import kiv.expr.Allvars._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.mvmatch._
import kiv.parser._
import kiv.prog._
import kiv.prog.ProgConstrs._
import kiv.proof._
import kiv.prover._
import kiv.rule._
import kiv.tactic._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.Hashval._
import kiv.util.ListFct._
import kiv.util.Primitive._
import kiv.printer.Prettyprint._

import Atom._

import ITL._
import TLFct._
import PropSimp._
import PropBasic._

import StrategyFct._
import OperatorFct._
import Genrule._
import Termorders._
import Compiler._
import Syntaxtable._

import scala.collection._

object Seqprogs {

  val prg_if_lem_20 = prims_lem[Tlseq]("if lem 2", parsedvalue4509)
  def prg_if_lem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      // A lemma strategy goes down to a sub-goal with a match, runs ruf there, and goes back up
      // with the same match. The up step needs the original state to rebuild the whole sequent.
      val (downstate,mt) = prg_if_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_if_lem_20.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_if_ctxtlem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    // The same lemma used under path prefix 1, so ruf runs on that subterm of the conclusion.
    val pstrat = prims_path_prefix(List(1), prg_if_lem_20)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }

  val prg_if_lem_30 = prims_lem[Tlseq]("if lem 3", parsedvalue4510)
  def prg_if_lem_3_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_if_lem_30.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_if_lem_30.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_if_ctxtlem_3_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    // The same lemma used under path prefix 2.
    val pstrat = prims_path_prefix(List(2), prg_if_lem_30)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }

  val prg_if0 = primr_mlem("if", parsedvalue4511)
  def prg_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_if0.primr_testfunc(state)
    val rulestate = prg_if0.primr_appfunc(state, rulearg)
    rulestate
  }
  
  val prg_if_true_10 = primr_mlem("if true 1", parsedvalue4512)
  def prg_if_true_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_if_true_10.primr_testfunc(state)
    val rulestate = prg_if_true_10.primr_appfunc(state, rulearg)
    rulestate
  }
  
  val prg_if_false_10 = primr_mlem("if false 1", parsedvalue4513)
  def prg_if_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_if_false_10.primr_testfunc(state)
    val rulestate = prg_if_false_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The dnf form of if is the plain if rule.
   */
  def prg_if_dnf_new_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_if_fun(x0)

  val prg_if_cnf_new0 = primr_mlem("if cnf", parsedvalue4514)
  def prg_if_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_if_cnf_new0.primr_testfunc(state)
    val rulestate = prg_if_cnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_if_posneg_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // The condition must first pass the tau check and simplifier under if lem 1. Only then does
    // either the true or the false rule fire, each followed by program-expression elimination.
    rfun_pre2(prg_if_lem_1_fun(rfun_seq2(atom_tau_condp_fun, prop_simplifier_ext_fun)),
      rfun_or2(rfun_post2(prg_if_true_1_fun, r_progexpr_elim_fun),
	rfun_post2(prg_if_false_1_fun, r_progexpr_elim_fun))
    )(x0)

  def prg_if_simp_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Like if posneg, with the plain if split added as a third alternative after the true and
    // false rules.
    rfun_pre2(prg_if_lem_1_fun(rfun_seq2(atom_tau_condp_fun, prop_simplifier_ext_fun)),
      rfun_or1(List[Tlstate[Tlseq]=>Tlstate[Tlseq]](
	rfun_post2(prg_if_true_1_fun, r_progexpr_elim_fun),
	rfun_post2(prg_if_false_1_fun, r_progexpr_elim_fun),
	prg_if_dnf_new_fun
      ))
    )(x0)


  val prg_itlif_lem_10 = prims_lem[Tlseq]("itlif lem 1", parsedvalue4515)
  def prg_itlif_lem_1_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_itlif_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_itlif_lem_10.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_itlif_ctxtlem_1_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    // itlif lem 1 used under path prefix 0.
    val pstrat = prims_path_prefix(List(0), prg_itlif_lem_10)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  val prg_itlif_lem_20 = prims_lem[Tlseq]("itlif lem 2", parsedvalue4516)
  def prg_itlif_lem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_itlif_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_itlif_lem_20.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_itlif_ctxtlem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), prg_itlif_lem_20)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }

  val prg_itlif_lem_30 = prims_lem[Tlseq]("itlif lem 3", parsedvalue4517)
  def prg_itlif_lem_3_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_itlif_lem_30.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_itlif_lem_30.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_itlif_ctxtlem_3_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(2), prg_itlif_lem_30)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }

  val prg_itlif0 = primr_mlem("itlif", parsedvalue4518)
  def prg_itlif_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_itlif0.primr_testfunc(state)
    val rulestate = prg_itlif0.primr_appfunc(state, rulearg)
    rulestate
  }
  
  val prg_itlif_true_10 = primr_mlem("itlif true 1", parsedvalue4519)
  def prg_itlif_true_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_itlif_true_10.primr_testfunc(state)
    val rulestate = prg_itlif_true_10.primr_appfunc(state, rulearg)
    rulestate
  }

  val prg_itlif_false_10 = primr_mlem("itlif false 1", parsedvalue4520)
  def prg_itlif_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_itlif_false_10.primr_testfunc(state)
    val rulestate = prg_itlif_false_10.primr_appfunc(state, rulearg)
    rulestate
  }
  
  def prg_itlif_dnf_new_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_itlif_fun(x0)
  
  val prg_itlif_cnf_new0 = primr_mlem("itlif cnf", parsedvalue4521)
  def prg_itlif_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_itlif_cnf_new0.primr_testfunc(state)
    val rulestate = prg_itlif_cnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_itlif_posneg_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // The itlif counterpart of if posneg, with the same order of steps.
    rfun_pre2(prg_itlif_lem_1_fun(rfun_seq2(atom_tau_condp_fun, prop_simplifier_ext_fun)),
      rfun_or2(rfun_post2(prg_itlif_true_1_fun, r_progexpr_elim_fun),
	rfun_post2(prg_itlif_false_1_fun, r_progexpr_elim_fun))
    )(x0)

  def prg_itlif_simp_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Like itlif posneg, with the plain itlif split as a third alternative.
    rfun_pre2(prg_itlif_lem_1_fun(rfun_seq2(atom_tau_condp_fun, prop_simplifier_ext_fun)),
      rfun_or1(List[Tlstate[Tlseq]=>Tlstate[Tlseq]](
	rfun_post2(prg_itlif_true_1_fun, r_progexpr_elim_fun),
	rfun_post2(prg_itlif_false_1_fun, r_progexpr_elim_fun), 
	prg_itlif_dnf_new_fun))
    )(x0)


  val prg_whl_lem_10 = prims_lem[Tlseq]("whl lem 1", parsedvalue4522)
  def prg_whl_lem_1_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_whl_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_whl_lem_10.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_whl_ctxtlem_1_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(0), prg_whl_lem_10)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  val prg_whl_lem_20 = prims_lem[Tlseq]("whl lem 2", parsedvalue4523)
  def prg_whl_lem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_whl_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_whl_lem_20.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_whl_ctxtlem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), prg_whl_lem_20)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }

  val prg_whl0 = primr_mlem("while", parsedvalue4524)
  def prg_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_whl0.primr_testfunc(state)
    val rulestate = prg_whl0.primr_appfunc(state, rulearg)
    rulestate
  }

  val prg_last_whl0 = prop_primmlem_pre("last while", parsedvalue4525)
  def prg_last_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_last_whl0.primr_testfunc(state)
    val rulestate = prg_last_whl0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_while_dnf_new_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_whl_fun(x0)
  
  def prg_while_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // The while rule is applied in dnf form. Each resulting disjunct and conjunct is then
    // simplified, with the composition lemma applied first.
    rfun_post2(rfun_dnfp(prg_while_dnf_new_fun),
      prop_dis_lem_1_fun(prop_con_lem_2_fun(itl_comp_lem_fun(prop_simplifier_fun))))(x0)

  val prg_whl_if0 = primr_mlem("whl if", parsedvalue4526)
  def prg_whl_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_whl_if0.primr_testfunc(state)
    val rulestate = prg_whl_if0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_while_posneg_h_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // The while loop is first rewritten into an if, which if posneg then decides by its condition.
    rfun_seq2(prg_whl_if_fun, prg_if_posneg_fun)(x0)

  def prg_while_posneg_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = 
    // Whatever posneg leaves is simplified through the composition lemma.
    rfun_post2(prg_while_posneg_h_fun, itl_comp_lem_fun(prop_simplifier_fun))(x0)


  val prg_itlwhl_lem_10 = prims_lem[Tlseq]("itlwhl lem 1", parsedvalue4527)
  def prg_itlwhl_lem_1_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_itlwhl_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_itlwhl_lem_10.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_itlwhl_ctxtlem_1_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(0), prg_itlwhl_lem_10)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  val prg_itlwhl_lem_20 = prims_lem[Tlseq]("itlwhl lem 2", parsedvalue4528)
  def prg_itlwhl_lem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = prg_itlwhl_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_itlwhl_lem_20.prims_upfun(state,mt,rulestate)
      upstate
    }
  }
  def prg_itlwhl_ctxtlem_2_fun(ruf: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), prg_itlwhl_lem_20)
    state:Tlstate[Tlseq] => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state,mt,rulestate)
      upstate
    }
  }

  val prg_itlwhl0 = primr_mlem("itlwhile", parsedvalue4529)
  def prg_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_itlwhl0.primr_testfunc(state)
    val rulestate = prg_itlwhl0.primr_appfunc(state, rulearg)
    rulestate
  }

  val prg_nlast_itlwhl0 = prop_primmlem_pre("not last itlwhl", parsedvalue4530)
  def prg_nlast_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_nlast_itlwhl0.primr_testfunc(state)
    val rulestate = prg_nlast_itlwhl0.primr_appfunc(state, rulearg)
    rulestate
  }

  val prg_last_itlwhl0 = prop_primmlem_pre("last itlwhl", parsedvalue4531)
  def prg_last_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_last_itlwhl0.primr_testfunc(state)
    val rulestate = prg_last_itlwhl0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_itlwhile_dnf_new_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_itlwhl_fun(x0)

  /**
   * The itlwhile counterpart of the while dnf rule.
   */
  def prg_itlwhile_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(rfun_dnfp(prg_itlwhile_dnf_new_fun),
      prop_dis_lem_1_fun(prop_con_lem_2_fun(itl_comp_lem_fun(prop_simplifier_fun))))(x0)

  val prg_itlwhl_if0 = primr_mlem("itlwhl if", parsedvalue4532)
  def prg_itlwhl_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_itlwhl_if0.primr_testfunc(state)
    val rulestate = prg_itlwhl_if0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_itlwhile_posneg_h_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // The itlwhile counterpart: itlwhl if, then itlif posneg.
    rfun_seq2(prg_itlwhl_if_fun, prg_itlif_posneg_fun)(x0)

  def prg_itlwhile_posneg_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = 
    rfun_post2(prg_itlwhile_posneg_h_fun, itl_comp_lem_fun(prop_simplifier_fun))(x0)


  def prg_call_lem_val_app(appf: ()=>Tlstate[Tlseq], i: Int, env: Expr, prg: Call, prgvl: List[Xov]): Tlstate[Tlseq] = {
    val pstate = appf()
    val out = pstate.st_obj
    // The environment and program variables come from the original call. Only value parameter i is
    // taken from the sub-result, so the sub-rule cannot change the rest of the call.
    val pxpr = mkvarprogexpr(prgvl, mkcall(prg.proc, mkapl(set(i, out.tlseq_expr, prg.apl.avalueparams), prg.apl.avarparams, prg.apl.aoutparams)))
    val prm = Tlseq(env, pxpr)
    pstate.setSt_obj(prm)
  }

  def prg_call_lem_val_app_fun(pstate: Tlstate[Tlseq], i: Int, env: Expr, prg: PExpr, prgvl: List[Xov]): Tlstate[Tlseq] = {
    val out = pstate.st_obj
    val pxpr = mkvarprogexpr(prgvl, mkcall(prg.proc, mkapl(set(i, out.tlseq_expr, prg.apl.avalueparams), prg.apl.avarparams, prg.apl.aoutparams)))
    val prm = Tlseq(env, pxpr)
    pstate.setSt_obj(prm)
  }

  def prg_call_lem_val_tst(name: String, i: Int, subrule_f: Tlrule[Tlseq, Tlseq], state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = {
    val conc = state.st_obj
    val env = conc.tlseq_env
    val xpr = conc.tlseq_expr
    if (!xpr.evlcallp) fail
    val prg = xpr.prog.asInstanceOf[Call]
    val prgvl = xpr.vl
    val params = prg.apl.avalueparamsAsExprs
    if (i < 1 || params.length < i) fail
    // i counts from 1, so parameter i sits at index i-1. An i of 0 or greater than the parameter
    // count fails above instead of indexing out of range.
    val tau = params(i-1)
    val subconc = Tlseq(env, tau)
    val opts = r_test(subrule_f, state.setSt_obj(subconc))
    // A sub-result with an empty name gets this rule's name, so every option is labelled.
    opts.map(opt => (if (opt._1 == "") name else opt._1,
      () => prg_call_lem_val_app(opt._2, i, env, prg, prgvl)))
  }

  /**
   * Moves the focus to value parameter i of a call with a new empty match. The up step reads env
   * and program variables from the old state, not the rewritten one.
   */
  def primstrat_prg_call_ctxtlem_val_i(i: Int): Primstrategy[Tlseq, Tlseq] = new Primstrategy[Tlseq, Tlseq](hashval_vl_call,
    state => {
      val conc = state.st_obj
      val env = conc.tlseq_env
      val xpr = conc.tlseq_expr
      if (!xpr.evlcallp) fail
      val prg = xpr.prog
      xpr.vl
      val params = prg.apl.avalueparamsAsExprs
      if (i < 1 || params.length < i) fail
      val tau = params(i-1)
      val subconc = Tlseq(env, tau)
      (state.setSt_obj(subconc), Mv.newMVMatch)
    },
    (oldstate,_,state) => {
      val conc = oldstate.st_obj
      val env = conc.tlseq_env
      val xpr = conc.tlseq_expr
      val prg = xpr.prog
      val prgvl = xpr.vl
      prg_call_lem_val_app_fun(state, i, env, prg, prgvl)
    }
  )

  def prg_call_lem_val_i(i: Int): Strategy[Tlseq, Tlseq] = {
    // The rule name carries the index, e.g. i = 2 gives "call lem val 2".
    val name = lformat("call lem val ~A", i)
    Strategy(hashval_vl_call,
      sub_f => r_make(name, state => prg_call_lem_val_tst(name, i, sub_f, state), hashval_vl_call))
  }

  /**
   * Turns the focusing strategy for parameter i into a function that takes the rule to run there.
   */
  def prg_call_lem_val_i_fun(i: Int) = prims_to_sfun[Tlseq,Tlseq](primstrat_prg_call_ctxtlem_val_i(i))

  def prg_call_ctxtlem_val_i(i: Int): Strategy[Tlseq, Tlseq] = s_path_prefix(List(1,0,dec(i)), prg_call_lem_val_i(i))

  def prg_call_ctxtlem_val_i_fun(i: Int): (Tlstate[Tlseq]=>Tlstate[Tlseq])=>(Tlstate[Tlseq]=>Tlstate[Tlseq]) =
    prims_to_sfun[Tlseq, Tlseq](prims_path_prefix(if (i==0) List(0) else List(1,dec(i)), primstrat_prg_call_ctxtlem_val_i(i)))

  /**
   * Folds over all value parameter positions of a call, running the given rule at each through
   * that position's strategy.
   */
  def prg_call_traverse_val_fun(x0: Tlstate[Tlseq]=>Tlstate[Tlseq]): Tlstate[Tlseq]=>Tlstate[Tlseq] =
    mkstratfun_fold(
      state => {
        val left = state.st_obj.tlseq_expr
        if (!left.evlcallp) fail
        // Indices run 1 to n over the value parameters, so three parameters give List(1,2,3) and a
        // call without value parameters gives an empty list. A non-call fails before any index is
        // made.
        List.range(1, left.prog.apl.avalueparams.length+1)
      },
      i => prg_call_lem_val_i_fun(i),
      sfun_try2, sfun_abort
    )(x0)

  def prg_call_tst_ext(state: Tlstate[Tlseq], allow_nonflatp:Boolean, interactivep:Boolean): List[(String, () => Tlstate[Tlseq])] = {
    val obj = state.st_obj
    val phi = obj.tlseq_expr
    // test_callable runs when the rule is tested, so a call that cannot be expanded fails before
    // the option is offered. Only the expansion itself waits in the thunk.
    val (pdecl, topys, azs) =
      test_callable(phi, state.st_devinfo, allow_nonflatp, interactivep, false)
    val sysinfo = state.st_devinfo.devinfosysinfo
    val lemname = sysinfo.proofname
    val specname = sysinfo.sysunitname.name
    List(("call", () => {
      val exphi = compute_call_result(phi, pdecl, specname, lemname, topys, azs, state.st_vars, state.st_allvars, false, false)
      // The used procedure declaration is recorded in the state along with the expanded
      // conclusion.
      st_add_useddecl(pdecl.pre, pdecl.declprocdecl, state.setSt_obj(Tlseq(obj.tlseq_env, exphi)))
    }))
  }

  /**
   * The three variants differ only in the flags passed on: the first two allow non-flat calls, the
   * last does not, and only the second is interactive.
   */
  def prg_call_tst(state: Tlstate[Tlseq]) = prg_call_tst_ext(state, true, false)
  def prg_call_tst_interactive(state: Tlstate[Tlseq]) = prg_call_tst_ext(state, true, true)
  def prg_flat_call_tst(state: Tlstate[Tlseq]) = prg_call_tst_ext(state, false, false)

  def prg_call_fun[A](dnfp:A, state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val obj = state.st_obj
    val phi = obj.tlseq_expr
    val sysinfo = state.st_devinfo.devinfosysinfo
    val lemname = sysinfo.proofname
    val specname = sysinfo.sysunitname.name
    val (pdecl, topys, azs) =
      // This always tests with non-flat calls disallowed and interactive mode on, whatever dnfp
      // holds.
      test_callable(phi, state.st_devinfo, false, true, false)
    val exphi = compute_call_result(phi, pdecl, specname, lemname, topys, azs, state.st_vars, state.st_allvars, false, false)
    st_add_useddecl(pdecl.pre, pdecl.declprocdecl, state.setSt_obj(Tlseq(obj.tlseq_env, exphi)))
  }

  def prg_call_simp_val_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = 
    // Simplifies each value parameter of a call with the extended simplifier.
    prg_call_traverse_val_fun(prop_simplifier_ext_fun)(x0)

  /**
   * Every variable of vl2 that is not a top variable of a variable argument keeps its value. With
   * vl2 = [x,y,z] and variable argument y the result is x = x' and z = z'.
   */
  def prg_call_weaken_app(vl2: List[Xov], alpha: Prog): Expr = {
    val ys = alpha.apl.avarparams map (_.top_fctvar)
    val vs = detdifference(vl2, ys)
    mk_conjunction(vs map (v => FormulaPattern.Eq(v, mkprime(v))))
  }

  def prg_call_weaken_tst(in: (List[Xov],Prog)): () => Expr = {
    val vl2 = in._1
    val alpha = in._2
    // Weakening applies only to calls; any other program fails here.
    if (!alpha.callp) fail
    () => prg_call_weaken_app(vl2, alpha)
  }

  def prg_call_weaken_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_call_weaken0.primr_testfunc(state)
    val rulestate = prg_call_weaken0.primr_appfunc(state, rulearg)
    rulestate
  }
  
  def prg_call_norm_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = {
    val obj = state.st_obj
    val phi = obj.tlseq_expr
    if (!phi.evlcallp) fail
    val avars = phi.prog.apl.avarparams
    // call-norm applies only when some variable argument is not a plain variable. A call with only
    // plain variables fails here, so the rule never loops on its own output.
    if (avars.forall(_.xovp)) fail
    List(("call-norm", () => {
      val v_nv_avars = avars.partition(_.xovp)
      el2xl(v_nv_avars._1)
      val nvavars = v_nv_avars._2
      val avals = phi.prog.apl.avalueparamsAsExprs
      val forbs = allvars_exprlist(avals ::: avars)
      val spvars = state.st_devinfo.devinfosysinfo.sysdatas.dataspec.specvars
      // Fresh names must avoid every variable in the value and variable arguments and the
      // specification variables, or they could capture one of them.
      val xvars = new_vars_for_exprs(nvavars, forbs, spvars, true, true)
      // Each fresh primed variable is paired with its access form, which shift_var_term must
      // reduce to a flexible top variable, else call-norm stops with an error. The first
      // components are those top variables.
      val primepairs = Map2((xp:Expr, u:Expr) => {val topv_term = u.shift_var_term(xp); if (topv_term._1.flexiblep) topv_term
      else print_error_anyfail(lformat("~A is not an access form in call-norm", u))},
      xvars map mkprime, nvavars)
      val fs = fsts(primepairs)
      // The program variables lose the top variables now written through fresh variables and gain
      // the fresh variables, so the rebuilt call writes only plain variables.
      val wvars = detunion_eq(detdifference_eq(phi.vl, fs), xvars)
      // Variable arguments stay in place and every other one becomes the fresh variable at its
      // index in nvavars. indexOf finds the first match, so a repeated access form maps to one
      // fresh variable.
      val navars = avars.map(avar => if (avar.xovp) avar.asInstanceOf[Xov] else xvars(nvavars indexOf avar))
      val newcall = mkvarprogexpr(wvars, mkcall(phi.prog.proc, mkapl(avals, navars, Nil)))
      // The result is: exists xvars. always(xvars equal the access forms, and the primed top
      // variables equal the shifted terms) and the rebuilt call. Out parameters become Nil.
      val newphi = mkex(xvars, mkcon(mkalw(mkcon(
        mk_con_equation(xvars, nvavars),
        mk_con_equation(fs map mkprime, snds(primepairs)))), newcall))
      state.setSt_obj(Tlseq(obj.tlseq_env, newphi))
    }))
  }

  /**
   * The rule list and the function list below are kept apart. The function list also holds let,
   * por and choose entries, so a change to one list does not reach the other.
   */
  def prg_simps[A](pre_rule: A) = List[Tlrule[Tlseq, Tlseq]](
    /**** expression, program and formula simplifier ****/
    r_to_nhr(hashval_vl_exprprog, "prg-pl", prg_pl),
    r_to_nhr(hashval_vl_itllet, "let* false", prg_itllet_false),
    r_to_nhr(hashval_vl_itllet, "let* empty", prg_itllet_empty),
    r_to_nhr(hashval_vl_itllet, "let* contract", prg_itllet_contract),
    r_to_nhr(hashval_vl_itllet, "let* simp tau", prg_itllet_simp_tau),
    r_to_nhr(hashval_vl_itllet, "let* const", prg_itllet_const),
    r_to_nhr(hashval_vl_itlpor, "itlpor", prg_itlpor),
    r_to_nhr(hashval_vl_itlchoose, "choose*", prg_itlchs),
    r_to_nhr(hashval_vl_fullitlchoose, "choose*", prg_fullitlchs),
    r_to_nhr(hashval_vl_if, "if true 1", prg_if_true_1),
    r_to_nhr(hashval_vl_if, "if false 1", prg_if_false_1),
    r_to_nhr(hashval_vl_if, "if posneg", prg_if_posneg),
    r_to_nhr(hashval_vl_itlif, "itlif true 1", prg_itlif_true_1),
    r_to_nhr(hashval_vl_itlif, "itlif false 1", prg_itlif_false_1),
    r_to_nhr(hashval_vl_itlif, "itlif posneg", prg_itlif_posneg),
    r_to_nhr(hashval_vl_while, "last while", prg_last_whl),
    r_to_nhr(hashval_vl_itlwhile, "last itlwhl", prg_last_itlwhl),
    r_to_nhr(hashval_vl_call, "call simp val", prg_call_simp_val)
  )

  /**
   * Entries are paired with the hash value of the construct they act on. Several entries share a
   * hash value, e.g. five for itllet.
   */
  def prg_simp_funs[A](pre_rule: A) = List[(Hashval, Tlstate[Tlseq]=>Tlstate[Tlseq])](
    (hashval_vl_exprprog, prg_pl_fun),
    (hashval_vl_itllet, prg_itllet_false_fun),
    (hashval_vl_itllet, prg_itllet_empty_fun),
    (hashval_vl_itllet, prg_itllet_contract_fun),
    (hashval_vl_itllet, prg_itllet_simp_tau_fun),
    (hashval_vl_itllet, prg_itllet_const_fun),
    (hashval_vl_let, prg_let_false_fun),
    (hashval_vl_let, prg_let_empty_fun),
    (hashval_vl_itllet, prg_itllet_let_contract_fun),
    (hashval_vl_let, prg_let_simp_tau_fun),
    (hashval_vl_let, prg_let_const_fun),
    (hashval_vl_itlpor, prg_itlpor_fun),
    (hashval_vl_por, prg_por_fun),
    (hashval_vl_itlchoose, prg_itlchs_fun),
    (hashval_vl_fullitlchoose, prg_fullitlchs_fun),
    (hashval_vl_choose, prg_chs_fun),
    (hashval_vl_fullchoose, prg_fullchs_fun),
    (hashval_vl_if, prg_if_true_1_fun),
    (hashval_vl_if, prg_if_false_1_fun),
    (hashval_vl_if, prg_if_posneg_fun),
    (hashval_vl_itlif, prg_itlif_true_1_fun),
    (hashval_vl_itlif, prg_itlif_false_1_fun),
    (hashval_vl_itlif, prg_itlif_posneg_fun),
    (hashval_vl_while, prg_last_whl_fun),
    (hashval_vl_itlwhile, prg_last_itlwhl_fun),
    (hashval_vl_call, prg_call_simp_val_fun)
  )

}
