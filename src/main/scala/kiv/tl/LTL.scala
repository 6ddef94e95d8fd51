package kiv.tl

import kiv.util.Hashval
import Genrule.r_make

/**
 * The lemmas of linear temporal logic (always, eventually, until, next).
 * The lemmas and rules of this part are not given by the files yet: the members stand with
 * their types.
 */
object LTL {

  lazy val ltl_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val ltl_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val ltl_extract_lives: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val ltl_extract_lives_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val ltl_extract_safes: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val ltl_extract_safes_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val ltl_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val ltl_first_lems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val ltl_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val ltl_lems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val ltl_post_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = ???
  lazy val ltl_posts: List[Tlrule[Tlseq, Tlseq]] = ???
  lazy val ltl_pre_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = ???
  lazy val ltl_pres: List[Tlrule[Tlseq, Tlseq]] = ???
}
