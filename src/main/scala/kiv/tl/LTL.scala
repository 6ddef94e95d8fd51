package kiv.tl

import kiv.parser.Parse.parse_patexpr
import kiv.util.Hashval
import kiv.util.Hashval.{hashval_alw, hashval_ev, hashval_snx, hashval_wnx}
import StrategyFct.{prims_lem, prims_path_prefix, prims_to_s, prims_to_sfun, s_path_prefix, s_set_hash}

/**
 * The lemmas of linear temporal logic (always, eventually, next). The congruence lemmas carry a
 * rule into the argument (0) of \G, \F, \X and \W; the implication must hold in every state of
 * the run, so they take \G as premise, as the lemmas of tlprefix in ITL do. Until, the pre and
 * post rules and the extraction of liveness and safety parts have no LTL rules yet: their
 * groups are empty.
 */
object LTL {

  val ltl_alw_lem0: Primstrategy[Tlseq, Tlseq] =
    prims_lem[Tlseq, Tlseq]("alw lem", parse_patexpr("\\G ($Phi1 -> $Phi2) -> (\\G $Phi1 -> \\G $Phi2)"))
  val ltl_ev_lem0: Primstrategy[Tlseq, Tlseq] =
    prims_lem[Tlseq, Tlseq]("ev lem", parse_patexpr("\\G ($Phi1 -> $Phi2) -> (\\F $Phi1 -> \\F $Phi2)"))
  val ltl_snx_lem0: Primstrategy[Tlseq, Tlseq] =
    prims_lem[Tlseq, Tlseq]("snx lem", parse_patexpr("\\G ($Phi1 -> $Phi2) -> (\\X $Phi1 -> \\X $Phi2)"))
  val ltl_wnx_lem0: Primstrategy[Tlseq, Tlseq] =
    prims_lem[Tlseq, Tlseq]("wnx lem", parse_patexpr("\\G ($Phi1 -> $Phi2) -> (\\W $Phi1 -> \\W $Phi2)"))

  private val ltl_prims: List[(Hashval, Primstrategy[Tlseq, Tlseq])] =
    List((hashval_alw, ltl_alw_lem0), (hashval_ev, ltl_ev_lem0), (hashval_snx, ltl_snx_lem0), (hashval_wnx, ltl_wnx_lem0))

  val ltl_lems: List[Strategy[Tlseq, Tlseq]] = ltl_prims.map { case (h, p) => s_set_hash(h, prims_to_s(p)) }
  val ltl_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ltl_prims.map { case (h, p) => (h, prims_to_sfun(p)) }
  val ltl_first_lems: List[Strategy[Tlseq, Tlseq]] = ltl_lems
  val ltl_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ltl_lem_funs
  /** At the selected position: the argument of the operator is argument 0. */
  val ltl_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ltl_lems.map(s_path_prefix(List(0), _))
  val ltl_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] =
    ltl_prims.map { case (h, p) => (h, prims_to_sfun(prims_path_prefix(List(0), p))) }

  val ltl_extract_lives: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val ltl_extract_lives_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val ltl_extract_safes: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val ltl_extract_safes_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val ltl_post_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = Nil
  val ltl_posts: List[Tlrule[Tlseq, Tlseq]] = Nil
  val ltl_pre_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = Nil
  val ltl_pres: List[Tlrule[Tlseq, Tlseq]] = Nil
}
