package kiv.proof

/** A premise for a local forward rule. */
case class Localforwardtypeinfo(override val thelemmagtinfo: String) extends Goaltypeinfo {
  override def localforwardtypeinfop(): Boolean = true
}
