package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** Two rely-guarantee lemmas for the two sides of an interleaving, with the position. */
case class IlvRglemmaarg(override val optspecinst_l: Option[(String, String)], override val lemmaname_l: String, override val lemmaseq_l: Seq, override val inst_l: Instlist, override val optspecinst_r: Option[(String, String)], override val lemmaname_r: String, override val lemmaseq_r: Seq, override val inst_r: Instlist, override val thefmapos: Fmapos) extends Rulearg {
  override def ilvrglemmaargp(): Boolean = true
  /** The path of the rewritten formula, as for a rewrite argument. */
  override def rewritepathsplus: (List[List[Int]], Boolean) = (List(List(1, 0, thefmapos.thepos - 1)), false)
}
