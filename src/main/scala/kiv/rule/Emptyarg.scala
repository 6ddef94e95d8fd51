package kiv.rule

/** No argument: the rule chooses itself. */
case object Emptyarg extends Rulearg {
  override def emptyargp(): Boolean = true
}
