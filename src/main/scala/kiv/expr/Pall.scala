package kiv.expr

/** Fma holds on all paths. */
@SerialVersionUID(123L)
case class Pall(override val fma: Expr) extends CTLFma {
  override def pallp: Boolean = true
  def tlopname: String = "pall"
  def UnaryTLFma(fma: Expr): Expr = Pall(fma)
}
