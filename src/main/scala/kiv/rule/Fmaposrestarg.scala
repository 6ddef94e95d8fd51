package kiv.rule

/** The position of the formula the rule worked on. */
case class Fmaposrestarg(override val thefmaposrestarg: Fmapos) extends Rulerestarg
