package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a temporal formula (all paths). */
@SerialVersionUID(123L)
case class PatPall(override val patfma: PatExpr) extends PatExpr {
  def typ: Type = GlobalSig.bool_type
}
