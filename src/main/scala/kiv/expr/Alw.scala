/*
 * The temporal operator always; UnaryTLFma rebuilds the same operator around another formula.
 */
package kiv.expr

/** Always fma. */
@SerialVersionUID(123L)
case class Alw(override val fma: Expr) extends UnaryLTLFma {
  override def alwp: Boolean = true
  def tlopname: String = "alw"
  def UnaryTLFma(fma: Expr): Expr = Alw(fma)
}
