package kiv.expr

/** A number expression of temporal logic, wrapping the term numexpr. */
@SerialVersionUID(123L)
case class Numexpr(override val numexpr: Expr) extends Expr {
  override def numexprp: Boolean = true
  override def fma: Expr = numexpr
  override def typ: Type = numexpr.typ
}
