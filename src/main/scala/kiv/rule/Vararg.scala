/*
 * Wraps one variable as a rule argument.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A variable. */
case class Vararg(override val thevar: Xov) extends Rulearg {
  /**
   * Answers true to mark a variable argument.
   */
  override def varargp(): Boolean = true
}
