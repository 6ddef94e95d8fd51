/*
 * Defines the until temporal formula under the operator name until; BinaryTLFma rebuilds it with
 * new operands.
 */
package kiv.expr

/** Fma1 until fma2. */
@SerialVersionUID(123L)
case class Until(override val fma1: Expr, override val fma2: Expr) extends BinaryTLFma {
  override def untilp: Boolean = true
  def tlopname: String = "until"
  def BinaryTLFma(fma1: Expr, fma2: Expr): Expr = Until(fma1, fma2)
}
