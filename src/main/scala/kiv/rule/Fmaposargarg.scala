package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A formula position with the argument for the rule applied there. */
case class Fmaposargarg(override val thefmapos: Fmapos, override val therulearg: Rulearg) extends Rulearg {
  override def fmaposargargp(): Boolean = true
}
