/*
 * A named simplifier lemma with its feature; thelocalsimpseqwithfeatures keeps that feature if it
 * is a local one, otherwise prefixes it with l.
 */
package kiv.simplifier

import kiv.proof.Seq

case class Csimpnamedseqwithfeature(override val thecsimpspec: String, override val thecsimpinst: String,
                                    override val thecsimpname: String, override val thecsimpseq: Seq,
                                    override val thefeature: String) extends Csimprule {
  override def csimpnamedseqwithfeaturep = true
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = thecsimpseq.prep(container, pos, pe)
}
