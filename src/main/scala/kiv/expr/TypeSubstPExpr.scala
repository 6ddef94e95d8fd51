package kiv.expr

import kiv.prog.Prog

/** Substitution of types for type variables in expressions and programs. */
trait TypeSubstPExpr { self: PExpr =>
  def typesubst(tysubst: Map[TyOv, Type]): PExpr =
    if (tysubst.isEmpty) this
    else this match {
      case e: Expr => e.inst_expr(Map(), tysubst, false, false)
      case p: Prog => p.tlinst(Nil, Map(), tysubst, false)
      case pa: PAp => PAp(pa.pfct.typesubst(tysubst), pa.ptermlist.map(_.typesubst(tysubst)))
    }
  def tysubst(tysubst: Map[TyOv, Type]): PExpr = typesubst(tysubst)
}
