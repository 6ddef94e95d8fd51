/*
 * Argument kind holding only a substitution, exposed through the substlist accessor.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A substitution. */
case class Substlistarg(override val substlist: Substlist) extends Rulearg {
  /**
   * vars collects both the substituted variables and the terms of the substitution.
   */
  override def substlistargp(): Boolean = true
}
