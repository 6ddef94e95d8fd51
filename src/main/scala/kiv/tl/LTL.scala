package kiv.tl

import kiv.parser.Parse.parse_patexpr
import kiv.util.Hashval
import kiv.util.Hashval.{hashval_alw, hashval_ev, hashval_last, hashval_not, hashval_snx, hashval_wnx}
import StrategyFct.{prims_lem, prims_path_prefix, prims_to_s, prims_to_sfun, s_path_prefix, s_set_hash}
import OperatorFct.primr_mlem
import Genrule.{primr_cnfp, primr_dnfp, primrule_to_fun, primrule_to_rule, rf_to_nhr}

/**
 * The lemmas of linear temporal logic (always, eventually, next). The congruence lemmas carry a
 * rule into the argument (0) of \G, \F, \X and \W; the implication must hold in every state of
 * the run, so they take \G as premise, as the lemmas of tlprefix in ITL do. None of them is a
 * "first" lemma: the first step of a run lies under no LTL operator (it lies in the first
 * component of a composition, ITL's first lemmas), so prepare does not descend into them. The
 * pre rules bring the operators into the form of a step instead: \G and \F unfold into their
 * first state and the rest, next, weak next and last become one tl-dnf/tl-cnf (Atom's atom dnf
 * makes the dnf of next, weak next and last). Until, the post rules and the extraction of
 * liveness and safety parts have no LTL rules yet: their groups are empty.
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
  val ltl_first_lems: List[Strategy[Tlseq, Tlseq]] = Nil
  val ltl_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = Nil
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

  // the pre rules of a step (for both forms unless restricted to the dnf or the cnf)
  val ltl_alw_unfold0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("alw unfold", parse_patexpr("\\G $Phi <-> $Phi and \\W \\G $Phi"))
  val ltl_ev_unfold0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_mlem("ev unfold", parse_patexpr("\\F $Phi <-> $Phi or \\X \\F $Phi"))
  val ltl_snx_cnf0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_cnfp(primr_mlem("snx cnf", parse_patexpr("\\X $Phi <-> tl-cnf(false, false, \\X $Phi)")))
  val ltl_wnx_cnf0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_cnfp(primr_mlem("wnx cnf", parse_patexpr("\\W $Phi <-> tl-cnf(false, false, \\W $Phi)")))
  val ltl_not_last_dnf0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_dnfp(primr_mlem("not last dnf", parse_patexpr("not last <-> tl-dnf(true, true, \\X true)")))
  val ltl_not_last_cnf0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    primr_cnfp(primr_mlem("not last cnf", parse_patexpr("not last <-> tl-cnf(false, false, not last)")))

  private val ltl_pre_prims: List[(Hashval, Primtlrule[Tlseq, Tlseq, Param.LTLMT])] =
    List((hashval_alw, ltl_alw_unfold0), (hashval_ev, ltl_ev_unfold0), (hashval_snx, ltl_snx_cnf0),
         (hashval_wnx, ltl_wnx_cnf0), (hashval_last, primr_cnfp(ITL.itl_lst_cnf_new0)),
         (hashval_not, ltl_not_last_dnf0), (hashval_not, ltl_not_last_cnf0))

  val ltl_pre_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    ltl_pre_prims.map { case (h, p) => (h, primrule_to_fun(p)) }
  val ltl_pres: List[Tlrule[Tlseq, Tlseq]] =
    ltl_pre_prims.map { case (h, p) => rf_to_nhr[Tlseq, Tlseq](h)(p.primr_name, primrule_to_rule(p)) }
}
