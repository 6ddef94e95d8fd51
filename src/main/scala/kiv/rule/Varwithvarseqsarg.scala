package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** An induction variable with the variables and sequents of the induction hypotheses. */
case class Varwithvarseqsarg(override val varwithvarseqsvar: Xov, override val varwithvarseqsvarseqs: List[(Xov, Seq)]) extends Rulearg {
  override def varwithvarseqsargp(): Boolean = true
}
