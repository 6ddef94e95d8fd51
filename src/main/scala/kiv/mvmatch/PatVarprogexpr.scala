package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of the temporal formula of a program with local variables. */
@SerialVersionUID(123L)
case class PatVarprogexpr(override val patvl: PatVl, prog: PatPExpr) extends PatExpr {
  override def patprog: PatPExpr = prog
  def typ: Type = GlobalSig.bool_type
}
