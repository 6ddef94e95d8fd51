package kiv.mvmatch

/** Pattern of the exception specification op: fma. */
@SerialVersionUID(123L)
case class PatOpExceptionSpecification(patop: PatOp, patfma: PatExpr) extends PatExceptionSpecification
