package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a loop while* bxp do prog of interval temporal logic. */
@SerialVersionUID(123L)
case class PatItlwhile(patbxp: PatPExpr, patprog: PatPExpr) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
