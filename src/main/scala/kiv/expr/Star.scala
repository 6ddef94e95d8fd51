package kiv.expr

/** The chop star of fma. */
@SerialVersionUID(123L)
case class Star(override val fma: Expr) extends UnaryLTLFma {
  override def starp: Boolean = true
  def tlopname: String = "star"
  def UnaryTLFma(fma: Expr): Expr = Star(fma)
}
