/*
 * Overrides theseq and substlist as constructor fields, so reading those two accessors on this
 * kind does not throw.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A sequent with a substitution. */
case class SeqSubstarg(override val theseq: Seq, override val substlist: Substlist) extends Rulearg {
  /**
   * vars reads the substitution's variables and terms when this predicate holds.
   */
  override def seqsubstargp(): Boolean = true
}
