package kiv.prog

import kiv.expr._

trait InstVdecl { self: Vdecl =>

  /**
   * Instantiates the initial value (as tlinst of programs does); the declared variable stays.
   */
  def tlinst_vdeclterm(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): Vdecl =
    self match {
      case Vardecl(x, t) =>
        val st = t.tlinst(vs, subst, tysubst, selp)
        if (st eq t) self else Vardecl(x, st)
      case _ => self
    }
}
