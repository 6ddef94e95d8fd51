package kiv.tl

import kiv.util.Hashval
import Genrule.r_make

/**
 * The congruence lemmas into the arguments of applications. No file gives such a lemma in the
 * pattern syntax yet, so the groups are empty; Tlall only joins them with the groups of the
 * other parts.
 */
object Term {

  val ap_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] = Nil
  val ap_ctxtlems: List[Strategy[Tlseq, Tlseq]] = Nil
  val ap_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = Nil
  val ap_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = Nil
  val ap_first_lems: List[Strategy[Tlseq, Tlseq]] = Nil
  val ap_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = Nil
  val ap_lems: List[Strategy[Tlseq, Tlseq]] = Nil
}
