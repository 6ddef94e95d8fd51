package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A lemma to apply: spec and instance (None: the current lemma base), lemma name, lemma sequent, instantiation, and whether the precondition is added. */
case class ApplyLemmaarg(override val applylemmaoptspecinst: Option[(String, String)], override val applylemmaname: String, override val applylemmaseq: Seq, override val applylemmainst: Instlist, override val applylemmaaddprecondp: Boolean) extends Rulearg {
  override def applylemmaargp(): Boolean = true
}
