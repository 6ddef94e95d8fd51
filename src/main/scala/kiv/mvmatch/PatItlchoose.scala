package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of choose* vl with bxp in prog ifnone prog2 of interval temporal logic. */
@SerialVersionUID(123L)
case class PatItlchoose(patvl: PatVl, patbxp: PatExpr, patprog: PatPExpr, patprog2: PatPExpr) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
