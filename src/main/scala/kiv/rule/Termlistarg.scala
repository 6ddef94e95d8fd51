/*
 * Argument kind holding a list of terms, exposed through thetermlist.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A list of terms. */
case class Termlistarg(override val thetermlist: List[Expr]) extends Rulearg {
  /**
   * vars then collects the variables of every term in the list.
   */
  override def termlistargp(): Boolean = true
}
