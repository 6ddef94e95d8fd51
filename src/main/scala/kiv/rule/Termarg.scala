package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A term (e.g. the induction term or a cut term). */
case class Termarg(override val theterm: Expr) extends Rulearg {
  override def termargp(): Boolean = true
}
