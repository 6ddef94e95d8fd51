package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a temporal formula (star). */
@SerialVersionUID(123L)
case class PatStar(override val patfma: PatExpr) extends PatExpr {
  def typ: Type = GlobalSig.bool_type
}
