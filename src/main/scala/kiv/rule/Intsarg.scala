/*
 * Packs a list of integers as a rule argument, answering true to its own kind test intsargp.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A list of numbers. */
case class Intsarg(override val theints: List[Int]) extends Rulearg {
  override def intsargp(): Boolean = true
}
