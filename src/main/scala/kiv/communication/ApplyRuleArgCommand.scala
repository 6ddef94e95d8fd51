package kiv.communication

import kiv.command.Applyrulecmdparam

/**
 * Applies a rule with the given argument to the current goal.
 */
case class ApplyRuleArgCommand(param: Applyrulecmdparam) extends CosiCommand
