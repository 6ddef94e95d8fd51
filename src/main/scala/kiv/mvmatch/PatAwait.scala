package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of await bxp. */
@SerialVersionUID(123L)
case class PatAwait(patbxp: PatExpr) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
