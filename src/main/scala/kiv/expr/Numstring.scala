package kiv.expr

/** A string (or character) constant. */
@SerialVersionUID(123L)
case class Numstring(override val numstring: String, typ: Type) extends NumOp {
  def opsym: Symbol = Symbol("\"" + numstring + "\"")
  override def numstringp: Boolean = true
}
