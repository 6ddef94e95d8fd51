package kiv.rule

/** The rule does not apply. */
case object Notestres extends Testresult {
  override def oktestresp: Boolean = false
}
