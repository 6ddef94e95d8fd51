/*
 * The temporal operator eventually; UnaryTLFma rebuilds the same operator around another formula.
 */
package kiv.expr

/** Eventually fma. */
@SerialVersionUID(123L)
case class Ev(override val fma: Expr) extends UnaryLTLFma {
  override def evp: Boolean = true
  def tlopname: String = "ev"
  def UnaryTLFma(fma: Expr): Expr = Ev(fma)
}
