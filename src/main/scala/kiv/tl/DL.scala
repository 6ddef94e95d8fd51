package kiv.tl

import kiv.util.Hashval
import Genrule.r_make

/**
 * The lemmas of the dynamic logic formulas (boxes and diamonds of programs).
 * The lemmas and rules of this part are not given by the files yet: the members stand with
 * their types.
 */
object DL {

  lazy val dl_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val dl_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val dl_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val dl_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val dl_first_lems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val dl_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val dl_lems: List[Strategy[Tlseq, Tlseq]] = ???
}
