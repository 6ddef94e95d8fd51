package kiv.mvmatch

import kiv.expr.{InstOp, Type}
import kiv.signature.GlobalSig

/** Pattern of an equation: the application of equality (at the type of the sides). */
object PatEq {
  def apply(patterm1: PatExpr, patterm2: PatExpr): PatExpr =
    PatAp(InstOp(GlobalSig.eq_rop, Type.mkfuntype(List(patterm1.typ, patterm1.typ), GlobalSig.bool_type)), List(patterm1, patterm2))
  def unapply(pat: PatExpr): Option[(PatExpr, PatExpr)] = pat match {
    case PatAp(InstOp(rop, _), List(t1, t2)) if rop eq GlobalSig.eq_rop => Some((t1, t2))
    case _ => None
  }
}
