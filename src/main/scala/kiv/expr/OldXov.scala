package kiv.expr

/** The old value of the variable vari. */
@SerialVersionUID(123L)
case class OldXov(override val vari: Xov) extends Expr {
  override def oldxovp: Boolean = true
  override def typ: Type = vari.typ
  override def flexiblep: Boolean = vari.flexiblep
}
