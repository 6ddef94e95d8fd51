package kiv.mvmatch

/** Pattern of an assignment x := t. */
@SerialVersionUID(123L)
case class PatAsg(patvari: PatExpr, patterm: PatPExpr) extends PatAssign
