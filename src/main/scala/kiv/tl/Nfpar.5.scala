package kiv.tl

import kiv.util.Primitive.{find, remove, detunion}
import kiv.expr._
import kiv.prog.Prog
import kiv.mvmatch.PatPair
import kiv.signature.GlobalSig
import kiv.tl.Param.{mksparam_state, mksparam_state_tst}
import kiv.tl.ParprogsFct._
import kiv.tl.Genrule._
import kiv.printer.Prettyprint.{lformat}

object Nfpar {
  val nfpar_nfilvrb_lst_h0 = OperatorFct.primr_mlem("vl-nfilvrb lst", parsedvalue4863)

  /**
   * Each *_fun rule runs the test on the state first and then passes the test's result to the
   * apply step. The apply step needs that result and cannot run on its own.
   */
  def nfpar_nfilvrb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvrb_lst_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvrb_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_nfilvrb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvrb_stp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvrb_stp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_nfilvrb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvrb_wstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvrb_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The nfilvl and nfilvr lemma strategies are wrapped in prims_dnf. The nfilv lemma strategies
   * further down are not.
   */
  val nfpar_nfilvl_lem0 = StrategyFct.prims_dnf(StrategyFct.prims_lem("vl-nfilvl lem", parsedvalue4868))

  /**
   * ruf runs on the state produced by the down step. The up step gets the original state and mt,
   * so the rule's result is put back into the goal it came from.
   */
  def nfpar_nfilvl_lem_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilvl_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilvl_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }

  def nfpar_nfilvl_ctxtlem_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    // The strategy is restricted to paths that begin with 1. The wrapper built here is reused for
    // every state passed to the returned function.
    val pstrat = StrategyFct.prims_path_prefix(List(1), nfpar_nfilvl_lem0)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  val nfpar_nfilvl_lem_20 = StrategyFct.prims_dnf(StrategyFct.prims_lem("vl-nfilvl lem 2", parsedvalue4869))

  def nfpar_nfilvl_lem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilvl_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilvl_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }

  def nfpar_nfilvl_ctxtlem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    // The second nfilvl lemma uses prefix 3, while the first one uses 1.
    val pstrat = StrategyFct.prims_path_prefix(List(3), nfpar_nfilvl_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  val nfpar_nfilvl_dis0 = OperatorFct.primr_mlem("vl-nfilvl dis", parsedvalue4870)

  def nfpar_nfilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_dis0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The dis rule is only tried where the path starts with 1.
   */
  def nfpar_ctxt_nfilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_path_starts_with(nfpar_nfilvl_dis_fun, 1)(state)

  def nfpar_nfilvl_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_ex0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilvl_false0 = OperatorFct.primr_mlem("vl-nfilvl false", parsedvalue4873)

  def nfpar_nfilvl_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_false0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_nfilvl_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_lst_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilvl_wstp_h0 = OperatorFct.primr_mlem("vl-nfilvl wstp", parsedvalue4876)

  def nfpar_nfilvl_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_wstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilvl_blck_h0 = OperatorFct.primr_mlem("vl-nfilvl blck", parsedvalue4877)

  def nfpar_nfilvl_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_blck_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_blck_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_nfilvl_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_stp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_stp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_nfilvl_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_bstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_bstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilvr_lem0 = StrategyFct.prims_dnf(StrategyFct.prims_lem("vl-nfilvr lem", parsedvalue4882))

  def nfpar_nfilvr_lem_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilvr_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilvr_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }

  def nfpar_nfilvr_ctxtlem_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    // nfilvr uses the prefixes the other way round from nfilvl: 3 for the first lemma and 1 for
    // the second.
    val pstrat = StrategyFct.prims_path_prefix(List(3), nfpar_nfilvr_lem0)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  val nfpar_nfilvr_lem_20 = StrategyFct.prims_dnf(StrategyFct.prims_lem("vl-nfilvr lem 2", parsedvalue4883))

  def nfpar_nfilvr_lem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilvr_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilvr_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }

  def nfpar_nfilvr_ctxtlem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    val pstrat = StrategyFct.prims_path_prefix(List(1), nfpar_nfilvr_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  val nfpar_nfilvr_dis0 = OperatorFct.primr_mlem("vl-nfilvr dis", parsedvalue4884)

  def nfpar_nfilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_dis0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * For nfilvr the dis rule is limited to paths starting with 3, the opposite of nfilvl's 1.
   */
  def nfpar_ctxt_nfilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_path_starts_with(nfpar_nfilvr_dis_fun, 3)(state)

  def nfpar_nfilvr_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_ex0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilvr_false0 = OperatorFct.primr_mlem("vl-nfilvr false", parsedvalue4887)

  def nfpar_nfilvr_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_false0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_nfilvr_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_lst_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilvr_wstp_h0 = OperatorFct.primr_mlem("vl-nfilvr wstp", parsedvalue4890)

  def nfpar_nfilvr_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_wstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilvr_blck_h_10 = OperatorFct.primr_mlem("vl-nfilvr blck 1", parsedvalue4891)

  def nfpar_nfilvr_blck_h_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_blck_h_10.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_blck_h_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_nfilvr_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_stp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_stp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_nfilvr_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_bstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_bstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilv_lem_10 = StrategyFct.prims_lem("vl-nfilv lem 1", parsedvalue4897)

  def nfpar_nfilv_lem_1_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilv_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilv_lem_10.prims_upfun(state, mt, rulestate)
      upstate
    }

  def nfpar_nfilv_ctxtlem_1_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    val pstrat = StrategyFct.prims_path_prefix(List(1), nfpar_nfilv_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  val nfpar_nfilv_lem_20 = StrategyFct.prims_lem("vl-nfilv lem 2", parsedvalue4898)

  def nfpar_nfilv_lem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilv_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilv_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }

  def nfpar_nfilv_ctxtlem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    val pstrat = StrategyFct.prims_path_prefix(List(3), nfpar_nfilv_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  val nfpar_nfilv_lem_lbl10 = StrategyFct.prims_lem("vl-nfilv lem lbl1", parsedvalue4899)

  def nfpar_nfilv_lem_lbl1_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilv_lem_lbl10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilv_lem_lbl10.prims_upfun(state, mt, rulestate)
      upstate
    }

  def nfpar_nfilv_ctxtlem_lbl1_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    // The lbl1 lemma is limited to paths starting with 0, and lbl2 to paths starting with 2.
    val pstrat = StrategyFct.prims_path_prefix(List(0), nfpar_nfilv_lem_lbl10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  val nfpar_nfilv_lem_lbl20 = StrategyFct.prims_lem("vl-nfilv lem lbl2", parsedvalue4900)

  def nfpar_nfilv_lem_lbl2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilv_lem_lbl20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilv_lem_lbl20.prims_upfun(state, mt, rulestate)
      upstate
    }

  def nfpar_nfilv_ctxtlem_lbl2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    val pstrat = StrategyFct.prims_path_prefix(List(2), nfpar_nfilv_lem_lbl20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  val nfpar_nfilv0 = OperatorFct.primr_mlem("vl-nfilv", parsedvalue4901)

  def nfpar_nfilv_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv0.primr_testfunc(state)
    val rulestate = nfpar_nfilv0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The test passes when the program is nonblocking with respect to the procedure declarations of
   * the current unit's specs. An empty list is given as the second argument.
   */
  def nonblocking_tst(state: Tlstate[Prog]): Boolean = {
    val mbeta = state.st_obj
    val pdecls = state.st_devinfo.devinfounit.specdecls.map(_.declprocdecl)
    mbeta.nonblockingp(pdecls, List())
  }

  /**
   * The pattern matched by mbeta is accepted only when nonblocking_tst holds for it.
   */
  def sparam_nonblocking(mbeta: kiv.mvmatch.PatProg): Param.Paramfun = {
    mksparam_state_tst(mbeta, nonblocking_tst _)
  }

  def nfpar_nfilv_live_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_live_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_live_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_nfilv_live_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_live_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_live_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // introduces a fresh nat counter and the formulas relating its primed and double-primed versions
  def param_nfilv_ev_app[A](state: Tlstate[A], phis: List[Expr], evphi: Expr) = {
    // The eventuality conjunct is dropped from the list so that psi is built only from the
    // remaining conjuncts, and phi comes from evphi alone.
    val restphis = remove(evphi, phis)
    val forbidden = state.st_allvars
    val devinfo = state.st_devinfo
    // Variables of the current module's specification, or otherwise the data specification joined
    // with the Bool specification, are added to the names the new counter must not clash with.
    val spec_patvs =
      if (devinfo.devinfocurrentunit.modulenamep)
        devinfo.devinfodvg.get_module_dvg(devinfo.devinfocurrentunit.name).modulespec.specvars
      else
        detunion(devinfo.devinfosysinfo.sysdatas.dataspec.specvars, kiv.spec.ComplexspecConstr.BoolSpec.specvars)
    val pats = forbidden ::: spec_patvs

    // Both the state's variables and the spec variables are passed in. A name that is already in
    // use would alias an existing variable and change what tau, tau0 and tau3 constrain.
    val cxp = Variables.get_new_var_for_type(GlobalSig.nat_type,true,pats,forbidden,true)
    val cxp1 = ExprConstrs.mkprime(cxp)
    val cxp2 = ExprConstrs.mkdprime(cxp)
    val phi = evphi.fma
    val psi =  FormulaFct.mk_t_f_conjunction(restphis)
    val vl = List(cxp)
    // tau3 keeps the primed and double-primed copies equal.
    val tau3 = Exprfuns.mkeq(cxp1,cxp2)
    // tau makes the unprimed counter one more than its primed copy. For example, cxp = 3 forces
    // cxp' = 2, so the counter drops by one on each step.
    val tau = Exprfuns.mkeq(cxp,ExprConstrs.mkap(GlobalSig.nat_succ_op,List(cxp1)))
    // tau0 is the variant where the counter stays the same (cxp = cxp').
    val tau0 = Exprfuns.mkeq(cxp,cxp1)

    // The nesting ((tau3, tau), tau0), (vl, (phi, psi)) must match the PatPair nesting built in
    // sparam_nfilv_ev, or the pattern variables bind to the wrong formulas.
    state.setSt_obj((((tau3, tau), tau0), (vl, (phi, psi))))
  }

  /**
   * The result is a thunk, so the fresh variable is chosen and the formulas are built only when
   * the rule is actually applied.
   */
  def param_nfilv_ev_tst(state: Tlstate[Expr]): Function0[Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))]] = {
    val chi = state.st_obj
    val phis = chi.split_conjunction
    // The conjunct search runs when the test is called. Only building the new state is delayed
    // until the returned thunk is forced.
    val evphi = find((phi: Expr) => phi.evp, phis)
    () => {
      param_nfilv_ev_app(state,phis,evphi)
    }
  }

  def sparam_nfilv_ev(chi: kiv.mvmatch.PatExpr, vl: kiv.mvmatch.PatVl, tau3: kiv.mvmatch.PatExpr,
                     tau: kiv.mvmatch.PatExpr, tau0: kiv.mvmatch.PatExpr, phi: kiv.mvmatch.PatExpr, psi: kiv.mvmatch.PatExpr): Param.Paramfun = {
    // The pattern pairs here mirror the tuple shape produced by param_nfilv_ev_app element for
    // element. Reordering one side without the other swaps tau, tau0 and tau3.
    mksparam_state(chi,
      PatPair.toPatPair((new PatPair(new PatPair(tau3, tau), tau0), new PatPair(vl, new PatPair(phi, psi)))),
      param_nfilv_ev_tst _)
  }

  def nfpar_nfilv_ev_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_ev_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_ev_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_nfilv_ev_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_ev_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_ev_20.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * This has the same setup as param_nfilv_ev_app, but the three counter formulas below differ.
   */
  def param_nfilv_newev_app[A](state: Tlstate[A], phis: List[Expr], evphi: Expr) = {
    val restphis = remove(evphi, phis)
    val forbidden = state.st_allvars
    val devinfo = state.st_devinfo
    val spec_patvs =
      if (devinfo.devinfocurrentunit.modulenamep)
        devinfo.devinfodvg.get_module_dvg(devinfo.devinfocurrentunit.name).modulespec.specvars
      else
        detunion(devinfo.devinfosysinfo.sysdatas.dataspec.specvars, kiv.spec.ComplexspecConstr.BoolSpec.specvars)
    val pats = forbidden ::: spec_patvs

    val cxp = Variables.get_new_var_for_type(GlobalSig.nat_type,true,pats,forbidden,true)
    val cxp1 = ExprConstrs.mkprime(cxp)
    val cxp2 = ExprConstrs.mkdprime(cxp)
    val phi = evphi.fma
    val psi = FormulaFct.mk_t_f_conjunction(restphis)
    val vl = List(cxp)
    // Here the primed counter is one more than the double-primed one. For example, cxp'' = 4
    // forces cxp' = 5.
    val tau = Exprfuns.mkeq(cxp1,ExprConstrs.mkap(GlobalSig.nat_succ_op,List(cxp2)))
    // tau3 keeps the counter unchanged (cxp = cxp') and also requires that cxp' is not less than
    // cxp''.
    val tau3 = Exprfuns.mkcon(Exprfuns.mkeq(cxp,cxp1),
      Exprfuns.mkneg(ExprConstrs.mkap(GlobalSig.nat_less_op,List(cxp1,cxp2))))
    // tau0 keeps only the "not cxp' < cxp''" part of tau3 and has no equation on the unprimed
    // counter.
    val tau0 = Exprfuns.mkneg(ExprConstrs.mkap(GlobalSig.nat_less_op,List(cxp1,cxp2))) 

    // The tuple shape must match the PatPair nesting in sparam_nfilv_newev.
    state.setSt_obj((((tau3, tau), tau0), (vl, (phi, psi))))
  }

  def param_nfilv_newev_tst(state: Tlstate[Expr]): Function0[Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))]] = {
    val chi = state.st_obj
    val phis = chi.split_conjunction
    val evphi = find((phi: Expr) => phi.evp, phis)
    () => {
      param_nfilv_newev_app(state,phis,evphi)
    }
  }

  def sparam_nfilv_newev(chi: kiv.mvmatch.PatExpr, vl: kiv.mvmatch.PatVl, tau3: kiv.mvmatch.PatExpr,
                     tau: kiv.mvmatch.PatExpr, tau0: kiv.mvmatch.PatExpr, phi: kiv.mvmatch.PatExpr, psi: kiv.mvmatch.PatExpr): Param.Paramfun = {
    // This must pair with param_nfilv_newev_tst and not with param_nfilv_ev_tst. Both tests
    // produce the same tuple type, so a mix-up still compiles but yields different formulas.
    mksparam_state(chi,
      PatPair.toPatPair((new PatPair(new PatPair(tau3, tau), tau0), new PatPair(vl, new PatPair(phi, psi)))),
      param_nfilv_newev_tst _)
  }

  def nfpar_nfilv_newev_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_newev_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_newev_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_nfilv_newev_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_newev_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_newev_20.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilv_false_10 = OperatorFct.primr_mlem("vl-nfilv false 1", parsedvalue4918)

  def nfpar_nfilv_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_false_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_false_10.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilv_false_20 = OperatorFct.primr_mlem("vl-nfilv false 2", parsedvalue4919)

  def nfpar_nfilv_false_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_false_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_false_20.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilv_true0 = OperatorFct.primr_mlem("vl-nfilv true", parsedvalue4920)

  def nfpar_nfilv_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_true0.primr_testfunc(state)
    val rulestate = nfpar_nfilv_true0.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilv_true_20 = OperatorFct.primr_mlem("vl-nfilv true 2", parsedvalue4921)

  def nfpar_nfilv_true_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_true_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_true_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_nfilv_true_com_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_true_com0.primr_testfunc(state)
    val rulestate = nfpar_nfilv_true_com0.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilv_last_10 = OperatorFct.primr_mlem("vl-nfilv last 1", parsedvalue4923)

  def nfpar_nfilv_last_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_last_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_last_10.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilv_last_20 = OperatorFct.primr_mlem("vl-nfilv last 2", parsedvalue4924)

  def nfpar_nfilv_last_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_last_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_last_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_nfilv_ex_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_ex_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_ex_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_nfilv_ex_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_ex_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_ex_20.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilv_dis_10 = OperatorFct.primr_mlem("vl-nfilv dis 1", parsedvalue4930)

  def nfpar_nfilv_dis_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_dis_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_dis_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The two nfilv dis rules are limited to opposite paths: dis 1 to paths starting with 1, dis 2
   * to paths starting with 3.
   */
  def nfpar_ctxt_nfilv_dis_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_path_starts_with(nfpar_nfilv_dis_1_fun, 1)(state)

  val nfpar_nfilv_dis_20 = OperatorFct.primr_mlem("vl-nfilv dis 2", parsedvalue4931)

  def nfpar_nfilv_dis_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_dis_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_dis_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def nfpar_ctxt_nfilv_dis_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_path_starts_with(nfpar_nfilv_dis_2_fun, 3)(state)

  /**
   * The blck rules are built with PropSimp.prop_primmlem_pre instead of OperatorFct.primr_mlem
   * like the other rules here.
   */
  val nfpar_nfilv_blck_10 = PropSimp.prop_primmlem_pre("vl-nfilv blck 1", parsedvalue4932)

  def nfpar_nfilv_blck_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_blck_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_blck_10.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilv_blck_20 = PropSimp.prop_primmlem_pre("vl-nfilv blck 2", parsedvalue4933)

  def nfpar_nfilv_blck_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_blck_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_blck_20.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilv_com0 = OperatorFct.primr_mlem("vl-nfilv com", parsedvalue4934)

  def nfpar_nfilv_com_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_com0.primr_testfunc(state)
    val rulestate = nfpar_nfilv_com0.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilv_ass_10 = OperatorFct.primr_mlem("vl-nfilv ass 1", parsedvalue4935)

  def nfpar_nfilv_ass_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_ass_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_ass_10.primr_appfunc(state, rulearg)
    rulestate
  }

  val nfpar_nfilv_ass_20 = OperatorFct.primr_mlem("vl-nfilv ass 2", parsedvalue4936)

  def nfpar_nfilv_ass_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_ass_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_ass_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // lets the user pick which interleaved process takes the step
  def nfpar_nfilv_weak_app(in: Prog): Prog = {
    // The buttons are listed in the order tl_split_interleave returns the subprograms, so a
    // button's index identifies a process in that same order.
    val subs = tl_split_interleave(in)
    // Only the first element of the tuple returned by print_buttonlist is used, as the chosen
    // index.
    val no = kiv.gui.OutputFunctions.print_buttonlist("Nfilv", "Which process shall take a step?", subs.map(sub => lformat("~A", sub)))._1
    // The index is passed on together with the unsplit program, so tl_choose_interleave has to
    // split the program in the same order for the index to refer to the process the user picked.
    tl_choose_interleave(no, in)
  }

  def nfpar_nfilv_weak_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_weak0.primr_testfunc(state)
    val rulestate = nfpar_nfilv_weak0.primr_appfunc(state, rulearg)
    rulestate
  }
}
