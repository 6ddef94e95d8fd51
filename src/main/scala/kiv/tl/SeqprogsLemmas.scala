package kiv.tl

import kiv.mvmatch.PatExpr

/**
 * The lemmas of Seqprogs that the files do not give: they stand with their types. The rules of
 * Seqprogs read them only when they are used.
 */
object SeqprogsLemmas {

  /** while as an if ("whl if"). */
  def prg_whl_if_lem: PatExpr = ???

  /** The congruence of while* in its condition ("itlwhl lem 1"). */
  def prg_itlwhl_lem_1_lem: PatExpr = ???

  /** The congruence of while* in its body ("itlwhl lem 2"). */
  def prg_itlwhl_lem_2_lem: PatExpr = ???

  /** while* as an if* ("itlwhl if"). */
  def prg_itlwhl_if_lem: PatExpr = ???

  /** The frame of a call: the variables of vl2 the call does not write keep their values. */
  lazy val prg_call_weaken0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] = ???
}
