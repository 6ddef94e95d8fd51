package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a sequential composition prog1; prog2. */
@SerialVersionUID(123L)
case class PatComp(patprog1: PatPExpr, patprog2: PatPExpr) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
