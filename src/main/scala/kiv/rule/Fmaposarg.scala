/*
 * Carries one formula position; fmaposargp returns true, which Equation and ExecWhile check before
 * reading thefmapos.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A formula position. */
case class Fmaposarg(override val thefmapos: Fmapos) extends Rulearg {
  override def fmaposargp(): Boolean = true
}
