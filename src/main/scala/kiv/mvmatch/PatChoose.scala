package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of choose vl with bxp in prog ifnone prog2 (prog2 is abort where the text has no ifnone). */
@SerialVersionUID(123L)
case class PatChoose(patvl: PatVl, patbxp: PatExpr, patprog: PatPExpr, patprog2: PatPExpr) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
