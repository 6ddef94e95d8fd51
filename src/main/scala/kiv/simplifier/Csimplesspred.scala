/*
 * Records a well-founded predicate, an operation, used by a rule; printing shows that operation.
 */
package kiv.simplifier

import kiv.expr.Op

case class Csimplesspred(override val thecsimplesspred: Op) extends Csimprule {
  override def csimplesspredp = true
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = thecsimplesspred.prep(container, pos, pe)
}
