package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A formula (e.g. the cut formula). */
case class Fmaarg(override val thefma: Expr) extends Rulearg {
  override def fmaargp(): Boolean = true
}
