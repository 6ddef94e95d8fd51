package kiv.rule

/** The positions of the formulas the rule worked on. */
case class Fmaposlistrestarg(thefmaposlistrestarg: List[Fmapos]) extends Rulerestarg
