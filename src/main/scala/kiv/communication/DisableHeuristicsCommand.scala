package kiv.communication

/**
 * Switches the heuristics off.
 */
case class DisableHeuristicsCommand() extends CosiCommand
