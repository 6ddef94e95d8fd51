package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** Like Whileinvariantarg, with the formula that may be assumed in each iteration. */
case class Whileinvariantextarg(override val thefma: Expr, override val thefmapos: Fmapos, override val whileboundopt: Option[Expr], override val whileexceptions: List[ExceptionSpecification], override val theassumefma: Expr) extends Rulearg {
  override def whileinvariantextargp(): Boolean = true
}
