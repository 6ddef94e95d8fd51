/*
 * Carries the arguments of Varwithvarseqsarg plus the generator to use for the induction.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** Like Varwithvarseqsarg, with the generator to use. */
case class VarGenwithvarseqsarg(override val varwithvarseqsvar: Xov, override val thegen: Gen, override val varwithvarseqsvarseqs: List[(Xov, Seq)]) extends Rulearg {
  /**
   * Answers true to mark this kind of argument.
   */
  override def vargenwithvarseqsargp(): Boolean = true
}
