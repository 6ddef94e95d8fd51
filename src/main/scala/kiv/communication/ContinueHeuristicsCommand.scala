package kiv.communication

/**
 * Continues with the heuristics if they are off (switches them on), else stops them (switches them off).
 */
case class ContinueHeuristicsCommand() extends CosiCommand
