package kiv.expr

/** [prog] fma: after every terminating run of prog, fma holds. */
@SerialVersionUID(123L)
case class Boxe(override val prog: PExpr, override val fma: Expr, override val exceptions: List[ExceptionSpecification])
  extends WPFma {
  override def boxp: Boolean = true
  def WPFma(prog: PExpr, fma: Expr, exceptions: List[ExceptionSpecification]): Expr = Boxe(prog, fma, exceptions)
}
