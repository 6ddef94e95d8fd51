package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A number (e.g. the timeout of a decision procedure). */
case class Intboolarg(override val intboolint: Int) extends Rulearg {
  override def intboolargp(): Boolean = true
}
