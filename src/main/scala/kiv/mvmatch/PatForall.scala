package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of forall vl with bxp do prog; optrgfair as in Forall. */
@SerialVersionUID(123L)
case class PatForall(patvl: PatVl, patbxp: PatExpr, patprog: PatPExpr, optrgfair: Option[Boolean]) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
