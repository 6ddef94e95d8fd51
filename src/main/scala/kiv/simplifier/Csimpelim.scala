/*
 * Records an elimination lemma by its sequent, which is also what gets printed.
 */
package kiv.simplifier

import kiv.proof.Seq

case class Csimpelim(override val thecsimpseq: Seq) extends Csimprule {
  override def csimpelimp = true
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = thecsimpseq.prep(container, pos, pe)
}
