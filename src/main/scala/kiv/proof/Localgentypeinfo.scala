package kiv.proof

import kiv.spec.Gen

/** A premise for a local induction principle (generator). */
case class Localgentypeinfo(override val thelemmagtinfo: String, override val theusedgen: Gen) extends Goaltypeinfo {
  override def localgentypeinfop(): Boolean = true
}
