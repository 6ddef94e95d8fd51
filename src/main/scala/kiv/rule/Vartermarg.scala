/*
 * Pairs a variable with a term as a rule argument.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A variable with a term. */
case class Vartermarg(override val vartermvar: Xov, override val vartermterm: Expr) extends Rulearg {
  /**
   * Answers true to mark a variable-with-term argument.
   */
  override def vartermargp(): Boolean = true
}
