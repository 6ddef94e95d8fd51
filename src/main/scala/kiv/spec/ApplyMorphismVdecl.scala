package kiv.spec

import kiv.prog.{Rvardecl, Vardecl, Vdecl}

trait ApplyMorphismVdecl {
  self: Vdecl =>

  /** The declaration with its variable and its term renamed; this if nothing changes. */
  def ap_morphism(morphism: Morphism): Vdecl = self match {
    case Vardecl(x, t) =>
      val sx = x.ap_morphism_xov(morphism)
      val st = t.ap_morphism(morphism)
      if ((sx eq x) && (st eq t)) self else Vardecl(sx, st)
    case Rvardecl(x) =>
      val sx = x.ap_morphism_xov(morphism)
      if (sx eq x) self else Rvardecl(sx)
  }
}
