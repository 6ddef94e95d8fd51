package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A rule applied to an annotation: the rule name, its argument and the position. */
case class Annotationrulearg(override val rulename: String, override val therulearg: Rulearg, override val thefmapos: Fmapos) extends Rulearg {
  override def annotationruleargp(): Boolean = true
}
