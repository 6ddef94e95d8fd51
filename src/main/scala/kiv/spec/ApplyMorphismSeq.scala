package kiv.spec

import kiv.proof.Seq
import kiv.signature.Currentsig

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

  /**
   * Adjusts the sequent to the signature csig (see Currentsig.objcsig_over_csigp_morph): whether
   * its symbols fit csig (possibly after renaming), the renaming if one is needed, and the sequent
   * renamed with it (the sequent itself without one).
   */
  def try_to_adjust_to_cursig(csig: Currentsig): (Boolean, Option[Morphism], Seq) = {
    val (okp, optmorph) = self.currentsig.objcsig_over_csigp_morph(csig)
    (okp, optmorph, optmorph.map(ap_morphism(_)).getOrElse(self))
  }
}
