package kiv.spec

import kiv.proof.Seq

trait ApplyMorphismSeq {
  self: Seq =>

  /** The sequent with its symbols renamed. */
  def ap_morphism(morphism: Morphism): Seq = {
    val sant = self.ant.map(_.ap_morphism(morphism))
    val ssuc = self.suc.map(_.ap_morphism(morphism))
    if (sant.corresponds(self.ant)(_ eq _) && ssuc.corresponds(self.suc)(_ eq _)) self else Seq(sant, ssuc)
  }

  /** As ap_morphism, failing with a type error that names the morphism (see Expr.apply_morphism). */
  def apply_morphism(morphism: Morphism): Seq = Seq(self.ant.map(_.apply_morphism(morphism)), self.suc.map(_.apply_morphism(morphism)))
}
