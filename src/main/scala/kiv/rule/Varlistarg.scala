/*
 * Wraps a list of variables as a rule argument.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A list of variables. */
case class Varlistarg(override val thevarlist: List[Xov]) extends Rulearg {
  /**
   * Answers true to mark a variable-list argument.
   */
  override def varlistargp(): Boolean = true
}
