package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a loop while bxp do prog. */
@SerialVersionUID(123L)
case class PatWhile(patbxp: PatPExpr, patprog: PatPExpr) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
