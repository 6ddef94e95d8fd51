package kiv.proofreuse

import kiv.proof.Seq

trait MakePolymorphicSeq {
  self: Seq =>

  /** The sequent with its element sorts made polymorphic (see MakePolymorphic). */
  def make_polymorphic: Seq = Seq(ant.map(_.mk_polymorphic(MakePolymorphic.elemname)), suc.map(_.mk_polymorphic(MakePolymorphic.elemname)))
}
