/*
 * Records a generation principle used by a rule; printing shows the principle.
 */
package kiv.simplifier

import kiv.spec.Gen

case class Csimpgen(override val thecsimpgen: Gen) extends Csimprule {
  override def csimpgenp = true
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = thecsimpgen.prep(container, pos, pe)
}
