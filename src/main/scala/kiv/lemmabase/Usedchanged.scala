package kiv.lemmabase

/** The lemmas named here, which the proof uses, changed. */
case class Usedchanged(override val theusedchanged: List[String]) extends Validstate {
  override def usedchangedp = true
}
