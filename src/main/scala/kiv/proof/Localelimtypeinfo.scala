package kiv.proof

/** A premise for a local elimination rule. */
case class Localelimtypeinfo(override val thelemmagtinfo: String) extends Goaltypeinfo {
  override def localelimtypeinfop(): Boolean = true
}
