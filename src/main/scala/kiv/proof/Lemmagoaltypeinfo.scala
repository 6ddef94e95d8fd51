package kiv.proof

/** A premise closed by the lemma of that name. */
case class Lemmagoaltypeinfo(override val thelemmagtinfo: String) extends Goaltypeinfo {
  override def lemmagoaltypeinfop(): Boolean = true
}
