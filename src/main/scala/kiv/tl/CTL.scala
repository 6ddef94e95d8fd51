package kiv.tl

import kiv.parser.Parse.parse_patexpr
import kiv.util.Hashval
import kiv.util.Hashval.{hashval_pall, hashval_pex}
import Genrule.r_make
import StrategyFct.{prims_lem, prims_path_prefix, prims_to_s, prims_to_sfun, s_path_prefix, s_set_hash}

/**
 * The lemmas of the path quantifiers (all paths \A, some path \E). The congruence lemmas carry a
 * rule into the argument (0) of a path quantifier; the implication must hold on all paths, so
 * they take \A as premise, as the lemma of the first argument of tlprefix in ITL does. The
 * splits, the pre and post rules and the extraction of liveness and safety parts have no CTL
 * rules yet: their groups are empty.
 */
object CTL {

  val ctl_pall_lem0: Primstrategy[Tlseq, Tlseq] =
    prims_lem[Tlseq, Tlseq]("pall lem", parse_patexpr("\\A ($Phi1 -> $Phi2) -> (\\A $Phi1 -> \\A $Phi2)"))
  val ctl_pex_lem0: Primstrategy[Tlseq, Tlseq] =
    prims_lem[Tlseq, Tlseq]("pex lem", parse_patexpr("\\A ($Phi1 -> $Phi2) -> (\\E $Phi1 -> \\E $Phi2)"))

  private val ctl_prims: List[(Hashval, Primstrategy[Tlseq, Tlseq])] =
    List((hashval_pall, ctl_pall_lem0), (hashval_pex, ctl_pex_lem0))

  val ctl_lems: List[Strategy[Tlseq, Tlseq]] = ctl_prims.map { case (h, p) => s_set_hash(h, prims_to_s(p)) }
  val ctl_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ctl_prims.map { case (h, p) => (h, prims_to_sfun(p)) }
  val ctl_first_lems: List[Strategy[Tlseq, Tlseq]] = ctl_lems
  val ctl_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ctl_lem_funs
  /** At the selected position: the argument of the quantifier is argument 0. */
  val ctl_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ctl_lems.map(s_path_prefix(List(0), _))
  val ctl_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] =
    ctl_prims.map { case (h, p) => (h, prims_to_sfun(prims_path_prefix(List(0), p))) }
  val ctl_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ctl_ctxtlems

  val ctl_extract_lives: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val ctl_extract_lives_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val ctl_extract_safes: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val ctl_extract_safes_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val ctl_post_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = Nil
  val ctl_posts: List[Tlrule[Tlseq, Tlseq]] = Nil
  val ctl_pre_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = Nil
  val ctl_pres: List[Tlrule[Tlseq, Tlseq]] = Nil
  val ctl_splits: List[Tlrule[Tlseq, Tlseq]] = Nil

  /**
   * The step of a formula with a path quantifier, after the goal is prepared with prepare.
   */
  def ctl_pex_step(prepare: Tlrule[Tlseq, Tlseq]): Tlrule[Tlseq, Tlseq] = r_make("pex step", (state: Tlstate[Tlseq]) => ctl_pex_step_tst(prepare, state))
  def ctl_pex_step_tst(prepare: Tlrule[Tlseq, Tlseq], state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = ???
}
