package kiv.project

import kiv.simplifier.CsimpAssertion
import kiv.spec.LabelAssertions2

object ReloadUnit {
  /**
   * The labels at which a proof used an assertion (as simplifier rule) that the specification no
   * longer states for that label of the procedure.
   */
  def changed_labels(usedassertions: List[CsimpAssertion], annotations: List[LabelAssertions2]): List[String] =
    usedassertions.filterNot(ca => annotations.exists(la =>
      la.label == ca.label && la.proc == ca.proc && la.assertions.contains(ca.thecsimpassertion))).map(_.label).distinct
}
