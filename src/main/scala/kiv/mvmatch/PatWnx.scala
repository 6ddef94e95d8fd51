package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a temporal formula (weak next). */
@SerialVersionUID(123L)
case class PatWnx(override val patfma: PatExpr) extends PatExpr {
  def typ: Type = GlobalSig.bool_type
}
