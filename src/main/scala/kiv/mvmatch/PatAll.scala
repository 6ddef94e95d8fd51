package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a universal quantification. */
@SerialVersionUID(123L)
case class PatAll(override val patvl: PatVl, override val patfma: PatExpr) extends PatExpr {
  def typ: Type = GlobalSig.bool_type
}
