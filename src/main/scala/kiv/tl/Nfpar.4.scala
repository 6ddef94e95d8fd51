package kiv.tl

import kiv.parser.Parse
import kiv.prog.Prog
import kiv.util.Hashval
import kiv.signature.GlobalSig
import scala.collection.mutable.HashMap;

import Prop._
import Genrule._
import OperatorFct._
import StrategyFct._
import Param._

object Nfpar {

   val nfpar_nfilvlb_lem0: Primstrategy[Tlseq , Tlseq] =
    prims_dnf(prims_lem("vl-nfilvlb lem", parsedvalue4847)) ;
    
   val nfpar_nfilvlb_ctxtlem: Strategy[Tlseq , Tlseq] =
    // The lb family works under path 3 throughout; the rb family below uses path 1. Keep each
    // family's strategy, rule and function form on the same path.
    s_path_prefix(List(3), nfpar_nfilvlb_lem) ;
  
  /* Applies ruf below the lemma and lifts the resulting state back up */
  def nfpar_nfilvlb_lem_fun(ruf: (Tlstate[Tlseq ]) => Tlstate[Tlseq ]): (Tlstate[Tlseq ]) => Tlstate[Tlseq ] =
    (state: Tlstate[Tlseq ]) => {
      {
        // prims_downfun yields the rewritten state together with the metavariable table it
        // matched. That table must go back into prims_upfun along with the original state, or the
        // lift cannot rebuild the goal. The cast fixes the pair's type for the destructuring.
        val (downstate, mt) = nfpar_nfilvlb_lem0.prims_downfun(state).asInstanceOf[Pair[Tlstate[Tlseq ], HashMap[kiv.signature.MVentry, Any]]];
        // ruf only ever sees the state below the lemma, never the original state.
        val rulestate = ruf(downstate);
        val upstate = nfpar_nfilvlb_lem0.prims_upfun(state, mt, rulestate);
        upstate
      }
    } ;

  def nfpar_nfilvlb_ctxtlem_fun(ruf: (Tlstate[Tlseq ]) => Tlstate[Tlseq ]): (Tlstate[Tlseq ]) => Tlstate[Tlseq ] =
    {
      // The path-prefixed strategy is built once, when the function is created, and every call of
      // the returned closure shares it. Prefix 3 must match the path used by nfpar_nfilvlb_ctxtlem
      // and nfpar_ctxt_nfilvlb_dis.
      val pstrat = prims_path_prefix(List(3), nfpar_nfilvlb_lem0);
      (state: Tlstate[Tlseq ]) => {
        {
          // Same down, rule, up order as nfpar_nfilvlb_lem_fun, but routed through pstrat, so the
          // lemma applies only under path 3.
          val (downstate, mt) = pstrat.prims_downfun(state).asInstanceOf[Pair[Tlstate[Tlseq ], HashMap[kiv.signature.MVentry, Any]]];
          val rulestate = ruf(downstate);
          val upstate = pstrat.prims_upfun(state, mt, rulestate);
          upstate
        }
      }
    } ;

   val nfpar_nfilvlb_dis0: Primtlrule[Tlseq , Tlseq , Function0[Tlstate[HashMap[kiv.signature.MVentry, Any]]]] =
    primr_mlem("vl-nfilvlb dis", parsedvalue4848);
    
   val nfpar_ctxt_nfilvlb_dis: Tlrule[Tlseq , Tlseq] =
    // The position 3 here must equal the one in nfpar_ctxt_nfilvlb_dis_fun, so the rule and its
    // function form select the same goals.
    r_path_starts_with(nfpar_nfilvlb_dis, 3) ;
 
  def nfpar_nfilvlb_dis_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      // The test runs first and produces the Function0 argument that appfunc consumes. appfunc is
      // never reached without a test result.
      val rulearg = nfpar_nfilvlb_dis0.primr_testfunc(state);
      val rulestate = nfpar_nfilvlb_dis0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

/* Function form of nfpar_ctxt_nfilvlb_dis */
  def nfpar_ctxt_nfilvlb_dis_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = rfun_path_starts_with(nfpar_nfilvlb_dis_fun, 3)(state) ;

   val nfpar_nfilvlb_false0: Primtlrule[Tlseq , Tlseq , Function0[Tlstate[HashMap[kiv.signature.MVentry, Any]]]] =
    primr_mlem("vl-nfilvlb false", parsedvalue4851);

  def nfpar_nfilvlb_false_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvlb_false0.primr_testfunc(state);
      val rulestate = nfpar_nfilvlb_false0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

   val nfpar_nfilvlb_lst_h0: Primtlrule[Tlseq , Tlseq , Function0[Tlstate[HashMap[kiv.signature.MVentry, Any]]]] =
    primr_mlem("vl-nfilvlb lst", parsedvalue4852);

  /**
   * The lemma strategy wraps an optional pre_rule, so a failing pre_rule does not block the
   * rewrite; rw_rule then runs on the result. The combined rule takes rw_rule's name, so it
   * reports under the rewrite rule's name.
   */
  def nfpar_nfilvlb_rw[A](pre_rule: Tlrule[Tlseq , Tlseq], rw_rule: Tlrule[Tlseq , A]): Tlrule[Tlseq , A] =
    r_set_name(rw_rule.r_name,
               r_seq2(s_apply(nfpar_nfilvlb_lem, r_opt(pre_rule)),
                      rw_rule)) ;

  def nfpar_nfilvlb_rw_fun[A](pre_rule: (Tlstate[Tlseq ]) => Tlstate[Tlseq ],
                              rw_rule: (Tlstate[Tlseq ]) => A): (Tlstate[Tlseq ]) => A =
    // Function counterpart of nfpar_nfilvlb_rw. It uses the same order, lemma around an optional
    // pre-step and then the rewrite, and must change in step with it.
    rfun_seq2(nfpar_nfilvlb_lem_fun(rfun_opt(pre_rule)), rw_rule) ;

  def nfpar_nfilvlb_lst_fun(pre_rule: (Tlstate[Tlseq ]) => Tlstate[Tlseq ]): (Tlstate[Tlseq ]) => Tlstate[Tlseq ] =
    // lst, stp and wstp differ only in the final rewrite passed to nfpar_nfilvlb_rw_fun. Each rule
    // and its _fun form must name matching _h and _h_fun members.
    nfpar_nfilvlb_rw_fun(pre_rule, nfpar_nfilvlb_lst_h_fun) ;

  def nfpar_nfilvlb_lst(pre_rule: Tlrule[Tlseq , Tlseq]): Tlrule[Tlseq , Tlseq] =
    nfpar_nfilvlb_rw(pre_rule, nfpar_nfilvlb_lst_h) ;

  def nfpar_nfilvlb_lst_h_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvlb_lst_h0.primr_testfunc(state);
      val rulestate = nfpar_nfilvlb_lst_h0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

  def nfpar_nfilvlb_stp_fun(pre_rule: (Tlstate[Tlseq ]) => Tlstate[Tlseq ]): (Tlstate[Tlseq ]) => Tlstate[Tlseq ] =
    nfpar_nfilvlb_rw_fun(pre_rule, nfpar_nfilvlb_stp_h_fun) ;

  def nfpar_nfilvlb_stp(pre_rule: Tlrule[Tlseq , Tlseq]): Tlrule[Tlseq , Tlseq] =
    nfpar_nfilvlb_rw(pre_rule, nfpar_nfilvlb_stp_h) ;

  def nfpar_nfilvlb_stp_h_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvlb_stp_h0.primr_testfunc(state);
      val rulestate = nfpar_nfilvlb_stp_h0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

  def nfpar_nfilvlb_wstp_fun(pre_rule: (Tlstate[Tlseq ]) => Tlstate[Tlseq ]): (Tlstate[Tlseq ]) => Tlstate[Tlseq ] =
    nfpar_nfilvlb_rw_fun(pre_rule, nfpar_nfilvlb_wstp_h_fun) ;

  def nfpar_nfilvlb_wstp(pre_rule: Tlrule[Tlseq , Tlseq]): Tlrule[Tlseq , Tlseq] =
    nfpar_nfilvlb_rw(pre_rule, nfpar_nfilvlb_wstp_h) ;

  def nfpar_nfilvlb_wstp_h_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvlb_wstp_h0.primr_testfunc(state);
      val rulestate = nfpar_nfilvlb_wstp_h0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

  def nfpar_nfilvlb_ex_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvlb_ex0.primr_testfunc(state);
      val rulestate = nfpar_nfilvlb_ex0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

   val nfpar_nfilvrb_lem0: Primstrategy[Tlseq , Tlseq] =
    prims_dnf(prims_lem("vl-nfilvrb lem", parsedvalue4857)) ;
    
   val nfpar_nfilvrb_ctxtlem: Strategy[Tlseq , Tlseq] =
    s_path_prefix(List(1), nfpar_nfilvrb_lem) ;

  def nfpar_nfilvrb_lem_fun(ruf: (Tlstate[Tlseq ]) => Tlstate[Tlseq ]): (Tlstate[Tlseq ]) => Tlstate[Tlseq ] =
    (state: Tlstate[Tlseq ]) => {
      {
        // Same protocol as the lb variant: the table from prims_downfun is returned to prims_upfun
        // along with the untouched input state.
        val (downstate, mt) = nfpar_nfilvrb_lem0.prims_downfun(state).asInstanceOf[Pair[Tlstate[Tlseq ], HashMap[kiv.signature.MVentry, Any]]];
        val rulestate = ruf(downstate);
        val upstate = nfpar_nfilvrb_lem0.prims_upfun(state, mt, rulestate);
        upstate
      }
    } ;

  def nfpar_nfilvrb_ctxtlem_fun(ruf: (Tlstate[Tlseq ]) => Tlstate[Tlseq ]): (Tlstate[Tlseq ]) => Tlstate[Tlseq ] =
    {
      // Built once per call of nfpar_nfilvrb_ctxtlem_fun. Path 1 must agree with
      // nfpar_nfilvrb_ctxtlem and nfpar_ctxt_nfilvrb_dis.
      val pstrat = prims_path_prefix(List(1), nfpar_nfilvrb_lem0);
      (state: Tlstate[Tlseq ]) => {
        {
          val (downstate, mt) = pstrat.prims_downfun(state).asInstanceOf[Pair[Tlstate[Tlseq ], HashMap[kiv.signature.MVentry, Any]]];
          val rulestate = ruf(downstate);
          val upstate = pstrat.prims_upfun(state, mt, rulestate);
          upstate
        }
      }
    } ;

   val nfpar_nfilvrb_dis0: Primtlrule[Tlseq , Tlseq , Function0[Tlstate[HashMap[kiv.signature.MVentry, Any]]]] =
    primr_mlem("vl-nfilvrb dis", parsedvalue4858);
    
   val nfpar_ctxt_nfilvrb_dis: Tlrule[Tlseq , Tlseq] =
    // Position 1 must match the one in nfpar_ctxt_nfilvrb_dis_fun.
    r_path_starts_with(nfpar_nfilvrb_dis, 1) ;
  
  def nfpar_nfilvrb_dis_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvrb_dis0.primr_testfunc(state);
      val rulestate = nfpar_nfilvrb_dis0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

/* Function form of nfpar_ctxt_nfilvrb_dis */
  def nfpar_ctxt_nfilvrb_dis_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = rfun_path_starts_with(nfpar_nfilvrb_dis_fun, 1)(state) ;

   val nfpar_nfilvrb_false0: Primtlrule[Tlseq , Tlseq , Function0[Tlstate[HashMap[kiv.signature.MVentry, Any]]]] =
    primr_mlem("vl-nfilvrb false", parsedvalue4861);

  def nfpar_nfilvrb_false_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvrb_false0.primr_testfunc(state);
      val rulestate = nfpar_nfilvrb_false0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

  def nfpar_nfilvrb_ex_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvrb_ex0.primr_testfunc(state);
      val rulestate = nfpar_nfilvrb_ex0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

   // The two l strategies sit on different paths, 1 and 3, and the two r strategies mirror them, 3
   // and 1. Swapping a prefix moves a lemma onto the other operand.
   val nfpar_nfilvl_ctxtlem: Strategy[Tlseq , Tlseq] =
    s_path_prefix(List(1), nfpar_nfilvl_lem) ;

   val nfpar_nfilvl_ctxtlem_2: Strategy[Tlseq , Tlseq] =
    s_path_prefix(List(3), nfpar_nfilvl_lem_2) ;

   val nfpar_ctxt_nfilvl_dis: Tlrule[Tlseq , Tlseq] =
    r_path_starts_with(nfpar_nfilvl_dis, 1) ;

   val nfpar_nfilvr_ctxtlem: Strategy[Tlseq , Tlseq] =
    s_path_prefix(List(3), nfpar_nfilvr_lem) ;

   val nfpar_nfilvr_ctxtlem_2: Strategy[Tlseq , Tlseq] =
    s_path_prefix(List(1), nfpar_nfilvr_lem_2) ;

   val nfpar_ctxt_nfilvr_dis: Tlrule[Tlseq , Tlseq] =
    r_path_starts_with(nfpar_nfilvr_dis, 3) ;

   val nfpar_nfilv_ctxtlem_1: Strategy[Tlseq , Tlseq] =
    s_path_prefix(List(1), nfpar_nfilv_lem_1) ;

   val nfpar_nfilv_ctxtlem_2: Strategy[Tlseq , Tlseq] =
    s_path_prefix(List(3), nfpar_nfilv_lem_2) ;

   // The labelled variants use paths 0 and 2, not 1 and 3 like the unlabelled ones.
   val nfpar_nfilv_ctxtlem_lbl1: Strategy[Tlseq , Tlseq] =
    s_path_prefix(List(0), nfpar_nfilv_lem_lbl1) ;

   val nfpar_nfilv_ctxtlem_lbl2: Strategy[Tlseq , Tlseq] =
    s_path_prefix(List(2), nfpar_nfilv_lem_lbl2) ;

  /**
   * In an ordinary string literal the doubled backslash reaches the parser as a single one,
   * "\||nf". The triple-quoted patterns below write one backslash for the same result.
   */
  private val parsedvalue4922 = Parse.parse_patexpr("[: $vl2 | false ::- $alpha \\||nf false ::- [PL true]] <-> [: $vl2 | false ::- [PL true] \\||nf false ::- $alpha]")
  /* applicable unless $alpha is the formula true */
  val nfpar_nfilv_true_com0: Primtlrule[Tlseq , Tlseq , Function0[Tlstate[HashMap[kiv.signature.MVentry, Any]]]] =
    // The lemma swaps $alpha with [PL true]. If $alpha were already true, both sides would
    // coincide and the rewrite would make no progress. A non-expression program always passes the
    // test.
    primr_pmlem("vl-nfilv true com", parsedvalue4922, 
		mksparam_tst(GlobalSig.alphamv,
			     (p: Prog) => !p.exprprogp || !p.fma.truep))

   val nfpar_ctxt_nfilv_dis_1: Tlrule[Tlseq , Tlseq] =
    r_path_starts_with(nfpar_nfilv_dis_1, 1) ;

   val nfpar_ctxt_nfilv_dis_2: Tlrule[Tlseq , Tlseq] =
    r_path_starts_with(nfpar_nfilv_dis_2, 3) ;

   val nfpar_nfilv_com0: Primtlrule[Tlseq , Tlseq , Function0[Tlstate[HashMap[kiv.signature.MVentry, Any]]]] =
    primr_mlem("vl-nfilv com", parsedvalue4934);

   val nfpar_nfilv_com: Tlrule[Tlseq , Tlseq] = nfpar_nfilv_com0 ;

  /* nfpar_nfilv_ass */
  private val parsedvalue4935 = Parse.parse_patexpr("""    [: $vl2 | { $alpha1 \|| $alpha2 } \|| $alpha3]
            <-> [: $vl2 | $alpha1 \|| { $alpha2 \|| $alpha3 }]""")
   // The pattern's two sides are the converse of nfpar_nfilv_ass_20, so applying one after the
   // other restores the sequent.
   val nfpar_nfilv_ass_10: Primtlrule[Tlseq , Tlseq , Function0[Tlstate[HashMap[kiv.signature.MVentry, Any]]]] =
    primr_mlem("vl-nfilv ass 1", parsedvalue4935);
    
   val nfpar_nfilv_ass_1: Tlrule[Tlseq , Tlseq] = nfpar_nfilv_ass_10 ;

  private val parsedvalue4936 = Parse.parse_patexpr("""    [: $vl2 | $alpha1 \|| { $alpha2 \|| $alpha3 }]
            <-> [: $vl2 | { $alpha1 \|| $alpha2 } \|| $alpha3]""")
  val nfpar_nfilv_ass_20: Primtlrule[Tlseq , Tlseq , Function0[Tlstate[HashMap[kiv.signature.MVentry, Any]]]] =
    primr_mlem("vl-nfilv ass 2", parsedvalue4936);
    
   val nfpar_nfilv_ass_2: Tlrule[Tlseq , Tlseq] = nfpar_nfilv_ass_20 ;

   // r_or2 combines the two directions, so this rule can reassociate either way. Repeating it can
   // cycle between the two forms.
   val nfpar_nfilv_ass: Tlrule[Tlseq , Tlseq] =
    r_or2(nfpar_nfilv_ass_1, nfpar_nfilv_ass_2) ;

   val nfpar_nfilv_weak_left: Tlrule[Tlseq , Tlseq] =
    // nfpar_nfilv is followed by a weakening post-step and wrapped in r_strengthenp. This left
    // variant uses prop_weaken_dis_false_2; the right variant uses _1.
    r_set_name("weak nfilv left", r_strengthenp(r_post2(nfpar_nfilv,
                                                        prop_weaken_dis_false_2))) ;

   val nfpar_nfilv_weak_right: Tlrule[Tlseq , Tlseq] =
    r_set_name("weak nfilv right", r_strengthenp(r_post2(nfpar_nfilv,
                                                         prop_weaken_dis_false_1))) ;
  private val parsedvalue4938 = Parse.parse_patprog("$alpha \\||nf $beta")
  /**
   * $alpha0 does not occur on the left side. It is bound by the mksparam_app below from the match
   * of $alpha \||nf $beta.
   */
  private val parsedvalue4937 = Parse.parse_patexpr("[: $vl2 | $alpha \\||nf $beta] <-> [: $vl2 | $alpha0]")
    val nfpar_nfilv_weak0: Primtlrule[Tlseq , Tlseq , Function0[Tlstate[HashMap[kiv.signature.MVentry, Any]]]] =
      // nfpar_nfilv_weak_app computes the value bound to $alpha0. This rule is only as general as
      // that function allows.
      primr_strengthenp(primr_pmlem("weak nfilv", parsedvalue4937, 
				    mksparam_app(parsedvalue4938, 
						 GlobalSig.alpha0mv, 
						 Nfpar.nfpar_nfilv_weak_app))) ;

   val nfpar_nfilv_weak: Tlrule[Tlseq , Tlseq] = nfpar_nfilv_weak0 ;

   val nfpar_nfilv_extract_live: Tlrule[Tlseq , Tlseq] =
    r_set_name("vl-nfilv extract live",
               r_or2(nfpar_nfilv_live_1, nfpar_nfilv_live_2)) ;

   // Here the paths must be equal to 1 or 3, unlike the context lemmas, which accept any path
   // starting with the prefix.
   val nfpar_nfilv_extract_live_ctxt: Tlrule[Tlseq , Tlseq] =
    r_set_name("vl-nfilv extract live ctxt",
               r_or2(r_path_equal(List(1), nfpar_nfilv_live_1),
                     r_path_equal(List(3), nfpar_nfilv_live_2))) ;

   // Collects all three weak execution rules, left, right and plain.
   val nfpar_weak_execution: List[Tlrule[Tlseq , Tlseq]] =
    List(nfpar_nfilv_weak_left,
         nfpar_nfilv_weak_right,
         nfpar_nfilv_weak) ;

   // The ten entries pair with nfpar_lem_funs position by position, with the same Hashval and the
   // same lemma. Add or remove entries in both lists together and keep their order.
   val nfpar_lems: List[Strategy[Tlseq , Tlseq]] =
    List(s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_lem_1),
         s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_lem_2),
         s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_lem_lbl1),
         s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_lem_lbl2),
         s_to_hs(Hashval.hashval_vl_nfiparl, nfpar_nfilvl_lem),
         s_to_hs(Hashval.hashval_vl_nfiparl, nfpar_nfilvl_lem_2),
         s_to_hs(Hashval.hashval_vl_nfiparlb, nfpar_nfilvlb_lem),
         s_to_hs(Hashval.hashval_vl_nfiparr, nfpar_nfilvr_lem),
         s_to_hs(Hashval.hashval_vl_nfiparr, nfpar_nfilvr_lem_2),
         s_to_hs(Hashval.hashval_vl_nfiparrb, nfpar_nfilvrb_lem)) ;

   // The function forms in the same order and with the same Hashvals as nfpar_lems. Each maps a
   // rule function to one that runs it under the lemma.
   val nfpar_lem_funs: List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]] =
    List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]](Pair(Hashval.hashval_vl_nfipar,
                                                                                                                nfpar_nfilv_lem_1_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfipar,
                                                                                                                nfpar_nfilv_lem_2_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfipar,
                                                                                                                nfpar_nfilv_lem_lbl1_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfipar,
                                                                                                                nfpar_nfilv_lem_lbl2_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparl,
                                                                                                                nfpar_nfilvl_lem_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparl,
                                                                                                                nfpar_nfilvl_lem_2_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparlb,
                                                                                                                nfpar_nfilvlb_lem_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparr,
                                                                                                                nfpar_nfilvr_lem_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparr,
                                                                                                                nfpar_nfilvr_lem_2_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparrb,
                                                                                                                nfpar_nfilvrb_lem_fun)) ;

   // This is the subset of nfpar_lems holding one lemma each of the l, lb, r and rb families. The
   // _2 variants and the plain nfipar lemmas are left out.
   val nfpar_first_lems: List[Strategy[Tlseq , Tlseq]] =
    List(s_to_hs(Hashval.hashval_vl_nfiparl, nfpar_nfilvl_lem),
         s_to_hs(Hashval.hashval_vl_nfiparlb, nfpar_nfilvlb_lem),
         s_to_hs(Hashval.hashval_vl_nfiparr, nfpar_nfilvr_lem),
         s_to_hs(Hashval.hashval_vl_nfiparrb, nfpar_nfilvrb_lem)) ;

   // Must list the same four Hashvals and lemmas as nfpar_first_lems, in the same order.
   val nfpar_first_lem_funs: List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]] =
    List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]](Pair(Hashval.hashval_vl_nfiparl,
                                                                                                                nfpar_nfilvl_lem_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparlb,
                                                                                                                nfpar_nfilvlb_lem_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparr,
                                                                                                                nfpar_nfilvr_lem_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparrb,
                                                                                                                nfpar_nfilvrb_lem_fun)) ;

   // The path-restricted counterpart of nfpar_lems. Same Hashvals and same order, and it pairs
   // position by position with nfpar_ctxtlem_funs.
   val nfpar_ctxtlems: List[Strategy[Tlseq , Tlseq]] =
    List(s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_ctxtlem_1),
         s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_ctxtlem_2),
         s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_ctxtlem_lbl1),
         s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_ctxtlem_lbl2),
         s_to_hs(Hashval.hashval_vl_nfiparl, nfpar_nfilvl_ctxtlem),
         s_to_hs(Hashval.hashval_vl_nfiparl, nfpar_nfilvl_ctxtlem_2),
         s_to_hs(Hashval.hashval_vl_nfiparlb, nfpar_nfilvlb_ctxtlem),
         s_to_hs(Hashval.hashval_vl_nfiparr, nfpar_nfilvr_ctxtlem),
         s_to_hs(Hashval.hashval_vl_nfiparr, nfpar_nfilvr_ctxtlem_2),
         s_to_hs(Hashval.hashval_vl_nfiparrb, nfpar_nfilvrb_ctxtlem)) ;

   val nfpar_ctxtlem_funs: List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]] =
    List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]](Pair(Hashval.hashval_vl_nfipar,
                                                                                                                 nfpar_nfilv_ctxtlem_1_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfipar,
                                                                                                                 nfpar_nfilv_ctxtlem_2_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfipar,
                                                                                                                 nfpar_nfilv_ctxtlem_lbl1_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfipar,
                                                                                                                 nfpar_nfilv_ctxtlem_lbl2_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparl,
                                                                                                                 nfpar_nfilvl_ctxtlem_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparl,
                                                                                                                 nfpar_nfilvl_ctxtlem_2_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparlb,
                                                                                                                 nfpar_nfilvlb_ctxtlem_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparr,
                                                                                                                 nfpar_nfilvr_ctxtlem_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparr,
                                                                                                                 nfpar_nfilvr_ctxtlem_2_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparrb,
                                                                                                                 nfpar_nfilvrb_ctxtlem_fun)) ;

   // The context version of nfpar_first_lems, aligned entry by entry with
   // nfpar_first_ctxtlem_funs.
   val nfpar_first_ctxtlems: List[Strategy[Tlseq , Tlseq]] =
    List(s_to_hs(Hashval.hashval_vl_nfiparl, nfpar_nfilvl_ctxtlem),
         s_to_hs(Hashval.hashval_vl_nfiparlb, nfpar_nfilvlb_ctxtlem),
         s_to_hs(Hashval.hashval_vl_nfiparr, nfpar_nfilvr_ctxtlem),
         s_to_hs(Hashval.hashval_vl_nfiparrb, nfpar_nfilvrb_ctxtlem)) ;

   val nfpar_first_ctxtlem_funs: List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]] =
    List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]](Pair(Hashval.hashval_vl_nfiparl,
                                                                                                                 nfpar_nfilvl_ctxtlem_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparlb,
                                                                                                                 nfpar_nfilvlb_ctxtlem_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparr,
                                                                                                                 nfpar_nfilvr_ctxtlem_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparrb,
                                                                                                                 nfpar_nfilvrb_ctxtlem_fun)) ;

   // The name given to each split must agree with its lemma name, as in "vl-nfilvlb dis", and with
   // the names used in nfpar_context_splits.
   val nfpar_splits: List[Tlrule[Tlseq , Tlseq]] =
    List(r_to_nhr(Hashval.hashval_vl_nfipar, "vl-nfilv dis 1", nfpar_nfilv_dis_1),
         r_to_nhr(Hashval.hashval_vl_nfipar, "vl-nfilv dis 2", nfpar_nfilv_dis_2),
         r_to_nhr(Hashval.hashval_vl_nfiparl, "vl-nfilvl dis", nfpar_nfilvl_dis),
         r_to_nhr(Hashval.hashval_vl_nfiparlb, "vl-nfilvlb dis", nfpar_nfilvlb_dis),
         r_to_nhr(Hashval.hashval_vl_nfiparr, "vl-nfilvr dis", nfpar_nfilvr_dis),
         r_to_nhr(Hashval.hashval_vl_nfiparrb, "vl-nfilvrb dis", nfpar_nfilvrb_dis)) ;

   // The Hashvals and their order match nfpar_splits, pairing each split rule with its function
   // form.
   val nfpar_split_funs: List[Pair[Hashval, ((Tlstate[Tlseq ])) => (Tlstate[Tlseq ])]] =
    List[Pair[Hashval, ((Tlstate[Tlseq ])) => (Tlstate[Tlseq ])]](Pair(Hashval.hashval_vl_nfipar,
                                                                       nfpar_nfilv_dis_1_fun),
                                                                  Pair(Hashval.hashval_vl_nfipar,
                                                                       nfpar_nfilv_dis_2_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparl,
                                                                       nfpar_nfilvl_dis_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparlb,
                                                                       nfpar_nfilvlb_dis_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparr,
                                                                       nfpar_nfilvr_dis_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparrb,
                                                                       nfpar_nfilvrb_dis_fun)) ;

   // The same names and Hashvals as nfpar_splits. Only the rules differ, being limited to the
   // operand's path.
   val nfpar_context_splits: List[Tlrule[Tlseq , Tlseq]] =
    List(r_to_nhr(Hashval.hashval_vl_nfipar, "vl-nfilv dis 1", nfpar_ctxt_nfilv_dis_1),
         r_to_nhr(Hashval.hashval_vl_nfipar, "vl-nfilv dis 2", nfpar_ctxt_nfilv_dis_2),
         r_to_nhr(Hashval.hashval_vl_nfiparl, "vl-nfilvl dis", nfpar_ctxt_nfilvl_dis),
         r_to_nhr(Hashval.hashval_vl_nfiparlb, "vl-nfilvlb dis", nfpar_ctxt_nfilvlb_dis),
         r_to_nhr(Hashval.hashval_vl_nfiparr, "vl-nfilvr dis", nfpar_ctxt_nfilvr_dis),
         r_to_nhr(Hashval.hashval_vl_nfiparrb, "vl-nfilvrb dis", nfpar_ctxt_nfilvrb_dis)) ;

   // Aligned with nfpar_context_splits. Each _ctxt_ function uses the same path position as its
   // rule.
   val nfpar_context_split_funs: List[Pair[Hashval, ((Tlstate[Tlseq ])) => (Tlstate[Tlseq ])]] =
    List[Pair[Hashval, ((Tlstate[Tlseq ])) => (Tlstate[Tlseq ])]](Pair(Hashval.hashval_vl_nfipar,
                                                                       nfpar_ctxt_nfilv_dis_1_fun),
                                                                  Pair(Hashval.hashval_vl_nfipar,
                                                                       nfpar_ctxt_nfilv_dis_2_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparl,
                                                                       nfpar_ctxt_nfilvl_dis_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparlb,
                                                                       nfpar_ctxt_nfilvlb_dis_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparr,
                                                                       nfpar_ctxt_nfilvr_dis_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparrb,
                                                                       nfpar_ctxt_nfilvrb_dis_fun)) ;

   // Typed List[Nothing] so it fits wherever a list of rules or strategies is expected. Anything
   // that walks it does nothing.
   val nfpar_extract_lives: List[Nothing] =
    List() ;

   val nfpar_extract_lives_ctxt: List[Nothing] =
    List() ;

   val nfpar_extract_safes: List[Nothing] =
    List() ;

   val nfpar_extract_safes_ctxt: List[Nothing] =
    List() ;

}
