package kiv.tl

import kiv.util.Hashval
import Genrule.r_make

/**
 * The congruence lemmas into the arguments of applications.
 * The lemmas and rules of this part are not given by the files yet: the members stand with
 * their types.
 */
object Term {

  lazy val ap_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val ap_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val ap_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val ap_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val ap_first_lems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val ap_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val ap_lems: List[Strategy[Tlseq, Tlseq]] = ???
}
