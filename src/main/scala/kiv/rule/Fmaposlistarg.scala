/*
 * Carries a list of formula positions; fmaposlistargp returns true so callers recognise this
 * argument kind.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A list of formula positions. */
case class Fmaposlistarg(override val thefmaposlist: List[Fmapos]) extends Rulearg {
  override def fmaposlistargp(): Boolean = true
}
