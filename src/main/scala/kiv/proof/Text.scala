package kiv.proof

/** A plain text comment, e.g. the name of the rule that built a validation tree. */
case class Text(override val string: String) extends Comment {
  override def textp: Boolean = true
  override def comtext: String = string
}
