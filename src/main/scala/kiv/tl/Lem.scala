package kiv.tl

import kiv.lemmabase.Speclemmabase
import Genrule.r_make

/**
 * Rewriting of temporal formulas with the lemmas of the specifications.
 * The lemma rules are not given by the files yet: the members stand with their types.
 */
object Lem {

  /** Rewriting the formula with a rewrite lemma. */
  val lem_rewrite: Tlrule[Tlseq, Tlseq] = r_make("rewrite", (state: Tlstate[Tlseq]) => lem_rewrite_tst(state))
  def lem_rewrite_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = ???

  /** Rewriting at the selected position. */
  val lem_rewrite_ctxt: Tlrule[Tlseq, Tlseq] = r_make("rewrite ctxt", (state: Tlstate[Tlseq]) => lem_rewrite_ctxt_tst(state))
  def lem_rewrite_ctxt_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = ???

  /** Applying a lemma the user gives at the selected position. */
  val lem_apply_lemma: Tlrule[Tlseq, Tlseq] = r_make("apply lemma", (state: Tlstate[Tlseq]) => lem_apply_lemma_tst(state))
  def lem_apply_lemma_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = ???

  /**
   * The rewrite rules made from the temporal lemmas of a specification.
   */
  def primlems_specbase(specbase: Speclemmabase): List[Primtlrule[Tlseq, Tlseq, Param.InstandRXvl]] = ???
}
