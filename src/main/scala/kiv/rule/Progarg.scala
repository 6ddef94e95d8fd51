/*
 * Wraps a program as a rule argument that answers true to the program-argument test.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A program. */
case class Progarg(override val theprog: Prog) extends Rulearg {
  /**
   * Rules test this before reading theprog.
   */
  override def progargp(): Boolean = true
}
