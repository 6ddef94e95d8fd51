package kiv.mvmatch

/** Pattern of the handler default: prog. */
@SerialVersionUID(123L)
case class PatDefaultHandler(patprog: PatPExpr) extends PatExceptionHandler
