package kiv.expr

/** Fma holds on some path. */
@SerialVersionUID(123L)
case class Pex(override val fma: Expr) extends CTLFma {
  override def pexp: Boolean = true
  def tlopname: String = "pex"
  def UnaryTLFma(fma: Expr): Expr = Pex(fma)
}
