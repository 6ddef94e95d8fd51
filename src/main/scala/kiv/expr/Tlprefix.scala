package kiv.expr

/** The temporal prefix operator over fma1 and fma2. */
@SerialVersionUID(123L)
case class Tlprefix(override val fma1: Expr, override val fma2: Expr) extends BinaryTLFma {
  override def tlprefixp: Boolean = true
  def tlopname: String = "tlprefix"
  def BinaryTLFma(fma1: Expr, fma2: Expr): Expr = Tlprefix(fma1, fma2)
}
