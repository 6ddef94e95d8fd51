/*
 * Carries a formula plus a formula position; fmafmaposargp returns true so callers recognise this
 * kind.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A formula with a formula position. */
case class Fmafmaposarg(override val thefma: Expr, override val thefmapos: Fmapos) extends Rulearg {
  override def fmafmaposargp(): Boolean = true
}
