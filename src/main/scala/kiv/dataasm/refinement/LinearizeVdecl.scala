package kiv.dataasm.refinement

import kiv.prog.{Vardecl, Vdecl}

trait LinearizeVdecl {
  self: Vdecl =>

  /** The declaration with its initial value linearized (see LinearizeProg). */
  def linrize: Vdecl = self match {
    case Vardecl(x, t) =>
      val st = t.linrize
      if (st eq t) self else Vardecl(x, st)
    case _ => self
  }
}
