/*
 * Carries a list of formulas; fmalistargp returns true so callers recognise this argument kind.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A list of formulas. */
case class Fmalistarg(override val thefmalist: List[Expr]) extends Rulearg {
  override def fmalistargp(): Boolean = true
}
