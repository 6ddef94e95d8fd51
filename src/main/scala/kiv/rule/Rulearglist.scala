package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A list of arguments (e.g. the TL rules: position and the argument of the inner rule). */
case class Rulearglist(override val therulearglist: List[Rulearg]) extends Rulearg {
  override def rulearglistp(): Boolean = true
}
