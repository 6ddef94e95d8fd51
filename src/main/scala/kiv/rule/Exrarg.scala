package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** The position of a quantifier and the input for its instantiation. */
case class Exrarg(override val exrpos: Fmapos, override val exrquant: Quantinput) extends Rulearg {
  override def exrargp(): Boolean = true
}
