package kiv.proof

import kiv.simplifier.Csimprule

/** The concrete simplifier rules used by a rule step. */
case class Concretesimprules(override val theconcretesimprules: List[Csimprule]) extends Proofextra {
  override def concretesimprulesp(): Boolean = true
}
