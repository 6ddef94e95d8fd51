package kiv.tl

import kiv.mvmatch.PatExpr
import kiv.parser.Parse
import kiv.signature.{GlobalSig, MVentry}
import kiv.tl.Genrule._
import kiv.tl.StrategyFct._
import kiv.util.Hashval
import kiv.util.Hashval._

import scala.collection.mutable.HashMap

object Rgboxdia {

  /**
   * Each lemma is compiled once at object initialisation and shared; prims_dnf wraps the lemma
   * strategy built from the parsed pattern.
   */
  val rg_box_lem10 : Primstrategy[Tlseq, Tlseq] = prims_dnf(prims_lem("rgbox lem1", parsedvalue5015))
  /**
   * The path prefix equals the lemma number (lemma 1 at 1, lemma 2 at 2, and so on), so the
   * context form only works below that position.
   */
  val rg_box_ctxtlem1 : Strategy[Tlseq, Tlseq] = s_path_prefix(List(1), rg_box_lem1)
  val rg_dia_lem10 : Primstrategy[Tlseq, Tlseq] = prims_dnf(prims_lem("rgdia lem1", parsedvalue5016))
  val rg_dia_ctxtlem1 : Strategy[Tlseq, Tlseq] = s_path_prefix(List(1), rg_dia_lem1)
  val rg_box_lem20 : Primstrategy[Tlseq, Tlseq] = prims_dnf(prims_lem("rgbox lem2", parsedvalue5017))
  val rg_box_ctxtlem2 : Strategy[Tlseq, Tlseq] = s_path_prefix(List(2), rg_box_lem2)
  val rg_dia_lem20 : Primstrategy[Tlseq, Tlseq] = prims_dnf(prims_lem("dia lem2", parsedvalue5018))
  val rg_dia_ctxtlem2 : Strategy[Tlseq, Tlseq] = s_path_prefix(List(2), rg_dia_lem2)

  val rg_box_lem40 : Primstrategy[Tlseq, Tlseq] = prims_dnf(prims_lem("box lem4", parsedvalue5019))
  val rg_box_ctxtlem4 : Strategy[Tlseq, Tlseq] = s_path_prefix(List(4), rg_box_lem4)
  val rg_dia_lem40 : Primstrategy[Tlseq, Tlseq] = prims_dnf(prims_lem("dia lem4", parsedvalue5020))
  val rg_dia_ctxtlem4 : Strategy[Tlseq, Tlseq] = s_path_prefix(List(4), rg_dia_lem4)

  val rg_box_lem50 : Primstrategy[Tlseq, Tlseq] = prims_dnf(prims_lem("rgbox lem5", parsedvalue5021))
  val rg_box_ctxtlem5 : Strategy[Tlseq, Tlseq]     = s_path_prefix(List(5), rg_box_lem5)

  val rg_dia_ctxtlem5 : Strategy[Tlseq, Tlseq] = s_path_prefix(List(5), rg_dia_lem5)

  /**
   * These context variants fire only when the rule path starts with 4; the composition splits need
   * the longer prefixes 4,0 and 4,1.
   */
  val rg_dia_ctxt_dis : Tlrule[Tlseq, Tlseq] = r_path_starts_with(rg_dia_dis, 4)
  val rg_box_ctxt_dis : Tlrule[Tlseq, Tlseq] = r_path_starts_with(rg_box_dis, 4)
  val rg_dia_ctxt_comp_dis : Tlrule[Tlseq, Tlseq] = r_path_starts_with_prefix(rg_dia_comp_dis, List(4, 0))
  val rg_box_ctxt_comp_dis : Tlrule[Tlseq, Tlseq] = r_path_starts_with_prefix(rg_box_comp_dis, List(4, 0))
  val rg_box_ctxt_comp_dis_2 : Tlrule[Tlseq, Tlseq] = r_path_starts_with_prefix(rg_box_comp_dis_2, List(4, 1))

  /**
   * For each construct hash there is one box entry and one dia entry, box first, plus an unhashed
   * pair up front. flatten merges them into one list. rg_ctxtlems and rg_ctxtlem_funs list the
   * same hashes in the same order, so a new construct needs a line in all three.
   */
  val rg_lem_funs = List(pair_hash_stratli(rgb_lem_funs0, hashval_none), pair_hash_stratli(rgd_lem_funs0, hashval_none),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_skip), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_skip),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_abort), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_abort),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_parasg), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_parasg),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_comp), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_comp),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_exprprog), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_exprprog),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_if), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_if),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itlif), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itlif),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_while), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_while),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itlwhile), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itlwhile),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_call), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_call),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itllet), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itllet),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itlchoose), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itlchoose),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_fullitlchoose), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_fullitlchoose),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itlpor), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itlpor),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_await), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_await),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_pstar), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_pstar)).flatten

  /**
   * Holds lemmas 1, 2, 4 and 5 in the same order as rgb_ctxtlem_funs0, so the strategy list and
   * the function list stay parallel.
   */
  val rgb_ctxtlems0 : List[Strategy[Tlseq, Tlseq]] = rg_box_ctxtlem1 :: rg_box_ctxtlem2 :: rg_box_ctxtlem4 :: rg_box_ctxtlem5 :: Nil
  val rgd_ctxtlems0 : List[Strategy[Tlseq, Tlseq]] = rg_dia_ctxtlem1 :: rg_dia_ctxtlem2 :: rg_dia_ctxtlem4 :: rg_dia_ctxtlem5 :: Nil

  /**
   * The unhashed lists go in as they are, while the per-construct copies go through
   * set_hash_stratli. This differs from the other two tables, which use pair_hash_stratli with
   * hashval_none.
   */
  val rg_ctxtlems = List(rgb_ctxtlems0, rgd_ctxtlems0,
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_skip), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_skip),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_abort), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_abort),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_parasg), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_parasg),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_comp), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_comp),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_exprprog), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_exprprog),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_if), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_if),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itlif), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itlif),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_while), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_while),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itlwhile), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itlwhile),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_call), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_call),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itllet), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itllet),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itlchoose), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itlchoose),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_fullitlchoose), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_fullitlchoose),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itlpor), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itlpor),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_await), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_await),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_pstar), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_pstar)).flatten

  /**
   * The trailing underscore turns each method into a function value so the list can hold it.
   */
  val rgb_ctxtlem_funs0 = rg_box_ctxtlem1_fun _ :: rg_box_ctxtlem2_fun _ :: rg_box_ctxtlem4_fun _ :: rg_box_ctxtlem5_fun _ :: Nil
  val rgd_ctxtlem_funs0 = rg_dia_ctxtlem1_fun _ :: rg_dia_ctxtlem2_fun _ :: rg_dia_ctxtlem4_fun _ :: rg_dia_ctxtlem5_fun _ :: Nil

  val rg_ctxtlem_funs = List(pair_hash_stratli(rgb_ctxtlem_funs0, hashval_none), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_none),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_skip), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_skip),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_abort), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_abort),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_parasg), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_parasg),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_comp), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_comp),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_exprprog), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_exprprog),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_if), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_if),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itlif), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itlif),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_while), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_while),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itlwhile), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itlwhile),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_call), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_call),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itllet), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itllet),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itlchoose), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itlchoose),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_fullitlchoose), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_fullitlchoose),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itlpor), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itlpor),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_await), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_await),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_pstar), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_pstar)).flatten

  /**
   * A hash may carry several rules: comp has dis and dis2, and exprprog has dis and dual. All of
   * them stay registered under that hash.
   */
  val rg_splits : List[Tlrule[Tlseq, Tlseq]] = List(r_to_nhr(hashval_rgb_exprprog, "rgbox dis", rg_box_dis),
                                                    r_to_nhr(hashval_rgd_exprprog, "rgdia dis", rg_dia_dis),
                                                    r_to_nhr(hashval_rgb_comp,"rgbox comp dis", rg_box_comp_dis),
                                                    r_to_nhr(hashval_rgd_comp,"rgdia comp dis", rg_dia_comp_dis),
                                                    r_to_nhr(hashval_rgb_comp,"rgbox comp dis2", rg_box_comp_dis_2),
                                                    r_to_nhr(hashval_rgd_comp,"rgdia comp dis2", rg_dia_comp_dis_2),
                                                    r_to_nhr(hashval_rgb_exprprog,"rgbox exprprog dual", rg_box_exprprog_dual),
                                                    r_to_nhr(hashval_rgd_exprprog,"rgdia exprprog dual", rg_dia_exprprog_dual))

  /**
   * Same hashes in the same order as rg_splits, but the rule functions are listed without display
   * names.
   */
  val rg_split_funs:List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = List((hashval_rgb_exprprog, rg_box_dis_fun), (hashval_rgd_exprprog, rg_dia_dis_fun),
                                                       (hashval_rgb_comp, rg_box_comp_dis_fun), (hashval_rgd_comp, rg_dia_comp_dis_fun),
                                                       (hashval_rgb_comp, rg_box_comp_dis_2_fun), (hashval_rgd_comp, rg_dia_comp_dis_2_fun),
                                                       (hashval_rgb_exprprog, rg_box_exprprog_dual_fun), (hashval_rgd_exprprog, rg_dia_exprprog_dual_fun))

  /**
   * The context splits have no exprprog dual entries, so this list and rg_context_split_funs have
   * six entries each, not eight.
   */
  val rg_context_splits : List[Tlrule[Tlseq, Tlseq]] = List(r_to_nhr(hashval_rgb_exprprog, "rgbox dis", rg_box_ctxt_dis),
                                                            r_to_nhr(hashval_rgd_exprprog, "rgdia dis", rg_dia_ctxt_dis),
                                                            r_to_nhr(hashval_rgb_comp,"rgbox comp dis", rg_box_ctxt_comp_dis),
                                                            r_to_nhr(hashval_rgd_comp,"rgdia comp dis", rg_dia_ctxt_comp_dis),
                                                            r_to_nhr(hashval_rgb_comp,"rgbox comp dis2", rg_box_ctxt_comp_dis_2),
                                                            r_to_nhr(hashval_rgd_comp,"rgdia comp dis2", rg_dia_ctxt_comp_dis_2))

  val rg_context_split_funs:List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = List((hashval_rgb_exprprog, rg_box_ctxt_dis_fun), (hashval_rgd_exprprog, rg_dia_ctxt_dis_fun),
                                                               (hashval_rgb_comp, rg_box_ctxt_comp_dis_fun), (hashval_rgd_comp, rg_dia_ctxt_comp_dis_fun),
                                                               (hashval_rgb_comp, rg_box_ctxt_comp_dis_2_fun), (hashval_rgd_comp, rg_dia_ctxt_comp_dis_2_fun))

  /**
   * Matches just the rely/guarantee box. It is passed as the parameter marker, separate from the
   * full equivalence below.
   */
  private val parsedvalue5167 : PatExpr = Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi")

  /**
   * The lemma weakens the rely to "$Rely and not $tau" under a universal over $vl and a \F $tau
   * premise.
   */
  private val parsedvalue5166 : PatExpr = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi\n       <-> all $vl. \\F $tau -> [: $vl2 | $Rely and not $tau, $Guar, $INV, $alpha] $Phi")

  val rg_box_safe0 : Primtlrule[Tlseq, Tlseq, () => Tlstate[HashMap[MVentry, Any]]] =
    // The marker binds the vl and tau metavariables as the rule's parameters.
    OperatorFct.primr_pmlem("rgbox safe", parsedvalue5166,
                            Param.sparam_marker(parsedvalue5167, GlobalSig.vlmv, GlobalSig.taumv))

  // tests the rule once and defers its application to the returned thunk
  val rg_box_safe : Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_safe0.primr_hash, rg_box_safe0.primr_name, (state : Tlstate[Tlseq]) => {
    // Evaluated eagerly, so any failure in the test shows up when the rule is offered, not when
    // the thunk runs. The thunk reuses this rulearg and does not test again.
    val rulearg = rg_box_safe0.primr_testfunc(state)
    (rg_box_safe0.primr_name, () => rg_box_safe0.primr_appfunc(state, rulearg)) :: Nil
  })

  /**
   * No live-extraction wrappers exist for rg, so callers iterating these lists get nothing.
   */
  val rg_extract_lives : List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val rg_extract_lives_ctxt : List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil

  /**
   * A single wrapper that forwards both the live and the safe rule to rg_box_extract_safe.
   */
  val rg_extract_safes : List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] =
    ((live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) => rg_box_extract_safe(live_f, safe_f)) :: Nil
  val rg_extract_safes_ctxt : List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] =
    ((live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) => rg_box_extract_safe_ctxt(live_f, safe_f)) :: Nil

  /**
   * Runs ruf in the state the lemma rewrites to, then maps the result back. upfun needs the
   * original state and the mt from downfun, so the three steps must stay in this order.
   */
  def rg_box_lem1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      // mt carries whatever downfun recorded; it is used only by the upfun call below.
      val (downstate, mt) = rg_box_lem10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_box_lem10.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * pstrat is built once per call of this method and shared by every state the returned function
   * sees.
   */
  def rg_box_ctxtlem1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Same lemma as rg_box_lem1_fun, but applied only under path prefix 1.
    val pstrat = prims_path_prefix(List(1), rg_box_lem10)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Diamond counterpart of rg_box_lem1_fun, with the same down, rule, up order.
   */
  def rg_dia_lem1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_lem10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_dia_lem10.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * pstrat is built once and reused for every state; the prefix 1 matches rg_dia_ctxtlem1.
   */
  def rg_dia_ctxtlem1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), rg_dia_lem10)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Down through lemma 2, apply ruf, then up using the original state and mt.
   */
  def rg_box_lem2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_box_lem20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_box_lem20.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Prefix 2, the same as rg_box_ctxtlem2; pstrat is built once per call.
   */
  def rg_box_ctxtlem2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(2), rg_box_lem20)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Diamond counterpart of rg_box_lem2_fun.
   */
  def rg_dia_lem2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_lem20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_dia_lem20.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Prefix 2, the same as rg_dia_ctxtlem2; pstrat is built once per call.
   */
  def rg_dia_ctxtlem2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(2), rg_dia_lem20)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Down through lemma 4, apply ruf, then up using the original state and mt.
   */
  def rg_box_lem4_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_box_lem40.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_box_lem40.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Prefix 4, the same as rg_box_ctxtlem4; pstrat is built once per call.
   */
  def rg_box_ctxtlem4_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(4), rg_box_lem40)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Diamond counterpart of rg_box_lem4_fun.
   */
  def rg_dia_lem4_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_lem40.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_dia_lem40.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Prefix 4, the same as rg_dia_ctxtlem4; pstrat is built once per call.
   */
  def rg_dia_ctxtlem4_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(4), rg_dia_lem40)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Down through lemma 5, apply ruf, then up using the original state and mt.
   */
  def rg_box_lem5_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_box_lem50.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_box_lem50.prims_upfun(state, mt, rulestate)
      upstate
    }

  /**
   * Prefix 5, the same as rg_box_ctxtlem5; pstrat is built once per call.
   */
  def rg_box_ctxtlem5_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(5), rg_box_lem50)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Diamond counterpart of rg_box_lem5_fun, built on rg_dia_lem50.
   */
  def rg_dia_lem5_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_lem50.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_dia_lem50.prims_upfun(state, mt, rulestate)
      upstate
    }

}
