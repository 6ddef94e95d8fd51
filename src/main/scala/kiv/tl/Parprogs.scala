package kiv.tl

import kiv.util.Hashval
import Genrule.r_make

/**
 * The lemmas of the interleaving of programs.
 * The lemmas and rules of this part are not given by the files yet: the members stand with
 * their types.
 */
object Parprogs {

  lazy val par_context_splits: List[Tlrule[Tlseq, Tlseq]] = ???
  lazy val par_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val par_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val par_extract_lives: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val par_extract_lives_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val par_extract_safes: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val par_extract_safes_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val par_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val par_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val par_first_lems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val par_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val par_lems: List[Strategy[Tlseq, Tlseq]] = ???

  val par_ilv_com: Tlrule[Tlseq, Tlseq] = r_make("ilv com", (state: Tlstate[Tlseq]) => par_ilv_com_tst(state))
  def par_ilv_com_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = ???
}
