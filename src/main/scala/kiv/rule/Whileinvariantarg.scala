package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A loop invariant at a position, an optional bound term and the exception specifications. */
case class Whileinvariantarg(override val thefma: Expr, override val thefmapos: Fmapos, override val whileboundopt: Option[Expr], override val whileexceptions: List[ExceptionSpecification]) extends Rulearg {
  override def whileinvariantargp(): Boolean = true
}
