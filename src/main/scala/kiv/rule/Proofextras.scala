package kiv.rule

import kiv.proof.Proofextra

/** The rule applies and records these proof extras. */
case class Proofextras(override val theproofextras: List[Proofextra]) extends Testresult {
  override def proofextrasp(): Boolean = true
}
