package kiv.tl

import kiv.util.Hashval
import Genrule.r_make

/**
 * The lemmas of the dynamic logic formulas (boxes and diamonds of programs). No file gives a
 * lemma of these formulas in the pattern syntax yet, so the groups are empty; Tlall and
 * TLToplevel only join them with the groups of the other parts.
 */
object DL {

  val dl_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] = Nil
  val dl_ctxtlems: List[Strategy[Tlseq, Tlseq]] = Nil
  val dl_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = Nil
  val dl_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = Nil
  val dl_first_lems: List[Strategy[Tlseq, Tlseq]] = Nil
  val dl_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = Nil
  val dl_lems: List[Strategy[Tlseq, Tlseq]] = Nil
}
