package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a conditional if bxp then prog1 [else prog2]. */
@SerialVersionUID(123L)
case class PatIf0(patbxp: PatPExpr, patprog1: PatPExpr, patoptprog2: Option[PatPExpr]) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
