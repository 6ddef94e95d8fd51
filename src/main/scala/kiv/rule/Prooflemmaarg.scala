package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A proof lemma: the tree path of its subproof and the substitution. */
case class Prooflemmaarg(override val thetreepath: List[Int], override val substlist: Substlist) extends Rulearg {
  override def prooflemmaargp(): Boolean = true
}
