package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of local variables let vdl in prog. */
@SerialVersionUID(123L)
case class PatLet(patvdl: PatVdl, patprog: PatPExpr) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
