package kiv.mvmatch

/** Pattern of the declaration x = t of a local variable. */
@SerialVersionUID(123L)
case class PatVardecl(patvari: PatExpr, patterm: PatPExpr) extends PatVdecl
