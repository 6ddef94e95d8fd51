package kiv.mvmatch

/** Pattern of the handler case op: prog. */
@SerialVersionUID(123L)
case class PatOpHandler(patop: PatOp, patprog: PatPExpr) extends PatExceptionHandler
