package kiv.rule

/** The reduction type of a step that only adjusts the goal (no simplification or test after it). */
case object Adjustredtype extends Redtype {
  override def adjustredtypep: Boolean = true
}
