/*
 * A named simplifier lemma; isrewritep counts it as a rewrite rule, and printing shows only its
 * sequent.
 */
package kiv.simplifier

import kiv.proof.Seq

case class Csimpnamedseq(override val thecsimpspec: String, override val thecsimpinst: String,
                         override val thecsimpname: String, override val thecsimpseq: Seq) extends Csimprule {
  override def csimpnamedseqp = true
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = thecsimpseq.prep(container, pos, pe)
}
