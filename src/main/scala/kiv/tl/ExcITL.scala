package kiv.tl

import kiv.util.Hashval
import Genrule.r_make

/**
 * The interval temporal logic lemmas with exception specifications.
 * The lemmas and rules of this part are not given by the files yet: the members stand with
 * their types.
 */
object ExcITL {

  lazy val excitl_context_splits: List[Tlrule[Tlseq, Tlseq]] = ???
  lazy val excitl_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val excitl_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val excitl_extract_lives: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val excitl_extract_lives_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val excitl_extract_safes: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val excitl_extract_safes_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val excitl_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val excitl_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val excitl_first_lems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val excitl_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val excitl_lems: List[Strategy[Tlseq, Tlseq]] = ???

  val excitl_comp_term: Tlrule[Tlseq, Tlseq] = r_make("comp term", (state: Tlstate[Tlseq]) => excitl_comp_term_tst(state))
  def excitl_comp_term_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = ???

  val excitl_varprogexpr_extractvars: Tlrule[Tlseq, Tlseq] = r_make("varprogexpr extractvars", (state: Tlstate[Tlseq]) => excitl_varprogexpr_extractvars_tst(state))
  def excitl_varprogexpr_extractvars_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = ???
}
