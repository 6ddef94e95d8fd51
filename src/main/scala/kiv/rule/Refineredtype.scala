package kiv.rule

/** The reduction type of an ordinary rule step. */
case object Refineredtype extends Redtype {
  override def refineredtypep: Boolean = true
}
