package kiv.expr

/** The exception specification for all exceptions without their own one: fma must hold. */
@SerialVersionUID(123L)
case class DefaultExceptionSpecification(fma: Expr) extends ExceptionSpecification {
  def opexceptionp: Boolean = false
}
