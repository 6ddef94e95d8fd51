package kiv.expr

/** The double-primed variable vari'' (its value after the environment step). */
@SerialVersionUID(123L)
case class Dprime(override val vari: Xov) extends Expr {
  override def dprimep: Boolean = true
  override def typ: Type = vari.typ
  override def flexiblep: Boolean = vari.flexiblep
}
