/*
 * A lemma sequent with a feature string as a simplifier rule, recognised by csimpseqwithfeaturep.
 * It prints the sequent but not the feature.
 */
package kiv.simplifier

import kiv.proof.Seq

case class Csimpseqwithfeature(override val thecsimpseq: Seq, override val thefeature: String) extends Csimprule {
  override def csimpseqwithfeaturep = true
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = thecsimpseq.prep(container, pos, pe)
}
