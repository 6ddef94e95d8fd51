package kiv.proof

import kiv.lemmabase.{Lemmagoal, Seqgoal}
import kiv.simplifier.Csimprule
import kiv.util.KivType

/** What is stored with a proof besides its tree: the goalinfos of its premises and the extras. */
case class Proofinfo(proofgoalinfos: List[Goalinfo], proofextras: List[Proofextra]) extends KivType {

  private def used_simprules: List[Csimprule] =
    proofextras.flatMap(pe => if (pe.concretesimprulesp()) pe.theconcretesimprules else Nil).distinct

  private def seqrulep(r: Csimprule): Boolean = r.isrewritep || r.csimpforwardp || r.csimpnamedforwardp || r.csimpelimp

  /** The sequents of the simplifier rules the proof used: rewrite rules, and forward rules. */
  def used_seq_properties_of_proofinfo: (List[Seq], List[Seq]) = {
    val rules = used_simprules
    (rules.filter(_.isrewritep).map(_.thecsimpseq),
     rules.filter(r => r.csimpforwardp || r.csimpnamedforwardp).map(_.thecsimpseq))
  }

  /** The sequent rules the proof used, as lemma goals. */
  def used_properties_proofinfo_flat: List[Lemmagoal] =
    used_simprules.filter(seqrulep).map(r => Seqgoal(r.thecsimpseq): Lemmagoal).distinct
}
