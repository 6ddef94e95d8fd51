package kiv.expr

/** Weak next: if there is a next step, fma holds there. */
@SerialVersionUID(123L)
case class Wnx(override val fma: Expr) extends UnaryLTLFma {
  override def wnxp: Boolean = true
  def tlopname: String = "wnx"
  def UnaryTLFma(fma: Expr): Expr = Wnx(fma)
}
