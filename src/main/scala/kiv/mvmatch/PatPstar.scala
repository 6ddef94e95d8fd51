package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of an iteration {prog} star. */
@SerialVersionUID(123L)
case class PatPstar(patprog: PatPExpr) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
