package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A rewrite lemma to apply: spec and instance, lemma name, lemma sequent, instantiation, whether it is used from right to left, and the paths to rewrite with whether they are exact. */
case class Rewritearg(override val rewriteoptspecinst: Option[(String, String)], override val rewritelemmaname: String, override val rewriteseq: Seq, override val rewriteinst: Instlist, override val rewriterotatep: Boolean, override val rewritepathsplus: (List[List[Int]], Boolean)) extends Rulearg {
  override def rewriteargp(): Boolean = true
}
