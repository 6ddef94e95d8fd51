package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of try { prog } catch { handlers }. */
@SerialVersionUID(123L)
case class PatTryCatch(patprog: PatPExpr, patehl: PatEhl) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
