package kiv.expr

/** The temporal operator sustains over fma1 and fma2. */
@SerialVersionUID(123L)
case class Sustains(override val fma1: Expr, override val fma2: Expr) extends BinaryTLFma {
  override def sustainsp: Boolean = true
  def tlopname: String = "sustains"
  def BinaryTLFma(fma1: Expr, fma2: Expr): Expr = Sustains(fma1, fma2)
}
