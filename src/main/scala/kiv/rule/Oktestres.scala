package kiv.rule

/** The rule applies. */
case object Oktestres extends Testresult
