package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a parallel assignment x1 := t1, ..., xn := tn. */
@SerialVersionUID(123L)
case class PatParasg1(patassignlist: List[PatAssign]) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
