package kiv.expr

/** Strong next: there is a next step, and fma holds there. */
@SerialVersionUID(123L)
case class Snx(override val fma: Expr) extends UnaryLTLFma {
  override def snxp: Boolean = true
  def tlopname: String = "snx"
  def UnaryTLFma(fma: Expr): Expr = Snx(fma)
}
