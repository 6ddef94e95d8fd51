package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** An induction term with the generator (induction principle) to use. */
case class TermGenarg(override val theterm: Expr, override val thegen: Gen) extends Rulearg {
  override def termgenargp(): Boolean = true
}
