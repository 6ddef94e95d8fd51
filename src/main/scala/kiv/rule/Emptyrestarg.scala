package kiv.rule

/** Nothing for the update function. */
case object Emptyrestarg extends Rulerestarg
