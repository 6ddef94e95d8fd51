/*
 * Defines the weak-until temporal formula; BinaryTLFma rebuilds it with new operands.
 */
package kiv.expr

/** Fma1 unless fma2 (weak until). */
@SerialVersionUID(123L)
case class Unless(override val fma1: Expr, override val fma2: Expr) extends BinaryTLFma {
  override def unlessp: Boolean = true
  def tlopname: String = "unless"
  def BinaryTLFma(fma1: Expr, fma2: Expr): Expr = Unless(fma1, fma2)
}
