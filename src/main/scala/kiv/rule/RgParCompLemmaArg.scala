package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A parallel composition at a position with the abstractions of its two sides. */
case class RgParCompLemmaArg(override val thefmapos: Fmapos, override val rgparcompleft: RgProgramAbstraction, override val rgparcompright: RgProgramAbstraction) extends Rulearg {
  override def rgparcomplemmaargp(): Boolean = true
}
