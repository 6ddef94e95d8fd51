package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a temporal formula (until). */
@SerialVersionUID(123L)
case class PatUntil(override val patfma1: PatExpr, override val patfma2: PatExpr) extends PatExpr {
  def typ: Type = GlobalSig.bool_type
}
