package kiv.expr

/** The primed variable vari' (its value in the next state). */
@SerialVersionUID(123L)
case class Prime(override val vari: Xov) extends Expr {
  override def primep: Boolean = true
  override def typ: Type = vari.typ
  override def flexiblep: Boolean = vari.flexiblep
}
