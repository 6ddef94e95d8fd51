package kiv.spec

import kiv.expr.{Expr, PExpr}
import kiv.prog.{Rvardecl, Vardecl, Vdecl}
import kiv.util.Typeerror

trait ApplyMappingVdecl {
  self: Vdecl =>

  private def mapdecl(hmap: Sigmap, mapterm: PExpr => List[PExpr]): (List[Vdecl], List[Vdecl]) = self match {
    case Vardecl(x, t) =>
      val xs = x.ap_hmap_xov(hmap)
      val ts = mapterm(t)
      if (xs.length != ts.length)
        throw Typeerror(List("apply mapping: declaration of " + x.xovsym.name + " is mapped to " + xs.length + " variables but " + ts.length + " terms"))
      val vds: List[Vdecl] = xs.zip(ts).map { case (xi, ti) => Vardecl(xi, ti) }
      (Nil, if (vds == List(self)) List(self) else vds)
    case Rvardecl(x) =>
      val xs = x.ap_hmap_xov(hmap)
      (Nil, if (xs == List(x)) List(self) else xs.map(Rvardecl(_)))
    case _ => (Nil, List(self))
  }

  /**
   * The declaration mapped simply: the declarations it needs before (none) and the declarations
   * of the variables it becomes.
   */
  def ap_simplehmap(hmap: Sigmap): (List[Vdecl], List[Vdecl]) =
    mapdecl(hmap, {
      case e: Expr => e.ap_simplehmap(hmap)
      case p => List(p.ap_simplehmap_pexpr(hmap))
    })

  /** As ap_simplehmap; a term that needs a program to be mapped is not supported here. */
  def ap_hmap(hmap: Sigmap): (List[Vdecl], List[Vdecl]) =
    mapdecl(hmap, {
      case e: Expr =>
        val (optprog, es) = e.ap_hmap(hmap)
        if (optprog.nonEmpty) throw Typeerror(List("apply mapping: the term of a declaration is mapped to a program"))
        es
      case p => List(p.ap_hmap_pexpr(hmap))
    })
}
