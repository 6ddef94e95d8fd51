package kiv.tl

import kiv.util.Hashval
import Genrule.r_make

/**
 * The lemmas of the path quantifiers (all paths, some path).
 * The lemmas and rules of this part are not given by the files yet: the members stand with
 * their types.
 */
object CTL {

  lazy val ctl_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val ctl_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val ctl_extract_lives: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val ctl_extract_lives_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val ctl_extract_safes: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val ctl_extract_safes_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val ctl_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val ctl_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val ctl_first_lems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val ctl_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val ctl_lems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val ctl_post_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = ???
  lazy val ctl_posts: List[Tlrule[Tlseq, Tlseq]] = ???
  lazy val ctl_pre_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = ???
  lazy val ctl_pres: List[Tlrule[Tlseq, Tlseq]] = ???
  lazy val ctl_splits: List[Tlrule[Tlseq, Tlseq]] = ???

  /**
   * The step of a formula with a path quantifier, after the goal is prepared with prepare.
   */
  def ctl_pex_step(prepare: Tlrule[Tlseq, Tlseq]): Tlrule[Tlseq, Tlseq] = r_make("pex step", (state: Tlstate[Tlseq]) => ctl_pex_step_tst(prepare, state))
  def ctl_pex_step_tst(prepare: Tlrule[Tlseq, Tlseq], state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = ???
}
