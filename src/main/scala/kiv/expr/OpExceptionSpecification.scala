package kiv.expr

/** The exception specification for the exception op: fma must hold when it is thrown. */
@SerialVersionUID(123L)
case class OpExceptionSpecification(op: Op, fma: Expr) extends ExceptionSpecification {
  def opexceptionp: Boolean = true
}
