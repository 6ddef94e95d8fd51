package kiv.expr

/** <|prog|> fma: all runs of prog terminate, with fma. */
@SerialVersionUID(123L)
case class Sdiae(override val prog: PExpr, override val fma: Expr, override val exceptions: List[ExceptionSpecification])
  extends WPFma {
  override def sdiap: Boolean = true
  def WPFma(prog: PExpr, fma: Expr, exceptions: List[ExceptionSpecification]): Expr = Sdiae(prog, fma, exceptions)
}
