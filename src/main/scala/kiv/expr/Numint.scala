package kiv.expr

/** A numeral of a numeric type. */
@SerialVersionUID(123L)
case class Numint(override val numint: BigInt, typ: Type) extends NumOp {
  def opsym: Symbol = Symbol(numint.toString)
  override def numintp: Boolean = true
}
