package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a temporal formula (unless). */
@SerialVersionUID(123L)
case class PatUnless(override val patfma1: PatExpr, override val patfma2: PatExpr) extends PatExpr {
  def typ: Type = GlobalSig.bool_type
}
