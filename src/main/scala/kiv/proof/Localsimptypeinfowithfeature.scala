package kiv.proof


/** A premise for a local simplifier rule that carries a feature. */
case class Localsimptypeinfowithfeature(override val thelemmagtinfo: String, override val thefeature: String) extends Goaltypeinfo {
  override def localsimptypeinfowithfeaturep(): Boolean = true
}
