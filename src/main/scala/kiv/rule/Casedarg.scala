package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A position with the numbers of the cases to split. */
case class Casedarg(override val casedpos: Fmapos, override val casedints: List[Int]) extends Rulearg {
  override def casedargp(): Boolean = true
}
