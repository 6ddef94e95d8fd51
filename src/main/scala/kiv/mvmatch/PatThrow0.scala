package kiv.mvmatch

import kiv.expr.Type

/** Pattern of throw op; it matches a throw of any type, ty is the type of its instances. */
@SerialVersionUID(123L)
case class PatThrow0(patop: PatOp, ty: Type) extends PatProg {
  def typ: Type = ty
}
