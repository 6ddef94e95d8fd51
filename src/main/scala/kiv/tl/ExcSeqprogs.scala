package kiv.tl

import kiv.mvmatch.Pat
import kiv.util.Hashval
import Genrule.r_make
import Param.{Paramfun, TLMT}

/**
 * The lemmas of the sequential programs with exception specifications.
 * The lemmas and rules of this part are not given by the files yet: the members stand with
 * their types.
 */
object ExcSeqprogs {

  lazy val excprg_lems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val excprg_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val excprg_first_lems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val excprg_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val excprg_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val excprg_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ???
  lazy val excprg_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ???
  lazy val excprg_splits: List[Tlrule[Tlseq, Tlseq]] = ???
  lazy val excprg_extract_lives: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val excprg_extract_lives_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val excprg_extract_safes: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???
  lazy val excprg_extract_safes_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ???

  /** The unfolding of a procedure call. */
  val excprg_call: Tlrule[Tlseq, Tlseq] = r_make("call", (state: Tlstate[Tlseq]) => excprg_call_tst(state))
  def excprg_call_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = ???

  /** The normalisation of the arguments of a procedure call. */
  val excprg_call_norm: Tlrule[Tlseq, Tlseq] = r_make("call norm", (state: Tlstate[Tlseq]) => excprg_call_norm_tst(state))
  def excprg_call_norm_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = ???

  /**
   * The parameter of an assignment step: the step formula tau0 of the assignment parasg with
   * the frame vl2, and the exceptions Exc it may throw.
   */
  def sparam_exc_asg(mparasg: Pat[_], mtau0: Pat[_], mvl2: Pat[_], mexc: Pat[_], nextp: Boolean, optexc: Option[Any]): Paramfun =
    (state: TLMT) => ???

  /**
   * The parameter of an atomic step: the step of the atomic body alpha, the rest beta.
   */
  def sparam_exc_atomic(mvl2: Pat[_], malpha: Pat[_], mbeta: Pat[_], mvl: Pat[_], mpsi: Pat[_], mparasg: Pat[_]): Paramfun =
    (state: TLMT) => ???

  /**
   * The parameter of an await: the condition phi and its definedness chi.
   */
  def sparam_exc_bxp_delta(mphi: Pat[_], mchi: Pat[_]): Paramfun =
    (state: TLMT) => ???
}
