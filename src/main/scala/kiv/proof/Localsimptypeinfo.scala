package kiv.proof

/** A premise for a local simplifier rule (a lemma of the current base used as rewrite rule). */
case class Localsimptypeinfo(override val thelemmagtinfo: String) extends Goaltypeinfo {
  override def localsimptypeinfop(): Boolean = true
}
