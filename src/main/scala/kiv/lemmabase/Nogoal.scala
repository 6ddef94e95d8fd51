package kiv.lemmabase

import kiv.proof.Seq

/** The goal of a lemma whose goal was dropped (it is kept in the comment). */
case object Nogoal extends Lemmagoal {
  override def nogoalp = true
  def goal_to_seq: Seq = Seq.null_seq
  override def currentsig: kiv.signature.Currentsig = kiv.signature.Currentsig.empty_currentsig
  override def vars: List[kiv.expr.Xov] = Nil
}
