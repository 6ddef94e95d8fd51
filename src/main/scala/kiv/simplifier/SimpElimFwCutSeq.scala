package kiv.simplifier

import kiv.proof.Seq
import kiv.rewrite.{Forwardrules, Simpllist}

/** Whether a lemma can serve as simplifier, elimination, forward or cut rule. */
trait SimpElimFwCutSeq { self: Seq =>
  /** Whether the lemma can be inserted as simplifier rule, and else why not. */
  def good_as_simp_rule: (Boolean, String) =
    try { Simpllist.null_simpllist.insert_simplifierrule(true, SeqWithFeatures(this, List("s"))); (true, "") }
    catch { case e: Throwable => (false, if (e.getMessage == null) "no simplifier rule" else e.getMessage) }

  /** A lemma with an antecedent literal that triggers it (see Forwardrules.insert_forwardrule). */
  def good_as_forward_rule: Boolean =
    try { Forwardrules.null_forwardrules.insert_forwardrule(this, Nil); true }
    catch { case _: Throwable => false }

  /**
   * An elimination lemma: one succedent formula, possibly with premises as an implication, that
   * replaces a term by new variables (an existential quantifier or an equation).
   */
  def good_as_elim_rule: Boolean = suc.length == 1 && {
    val phi = if (suc.head.impp) suc.head.fma2 else suc.head
    phi.exp || phi.eqp
  }

  /** A lemma without premises and with one formula, which can be cut into goals. */
  def good_as_cut_rule: Boolean = ant.isEmpty && suc.length == 1
  def is_axiom_cut_seq: Boolean = good_as_cut_rule
}
