package kiv.rule

import kiv.proof.Proofextra
import kiv.simplifier.Csimprule

/** The rule applies, used these simplifier rules and records these proof extras. */
case class Extrasimplifierresult(override val simpresused: List[Csimprule], override val simpresproofextras: List[Proofextra]) extends Testresult {
  override def extrasimplifierresultp(): Boolean = true
}
