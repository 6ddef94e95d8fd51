package kiv.expr

/** <prog> fma: some run of prog terminates with fma. */
@SerialVersionUID(123L)
case class Diae(override val prog: PExpr, override val fma: Expr, override val exceptions: List[ExceptionSpecification])
  extends WPFma {
  override def diap: Boolean = true
  def WPFma(prog: PExpr, fma: Expr, exceptions: List[ExceptionSpecification]): Expr = Diae(prog, fma, exceptions)
}
