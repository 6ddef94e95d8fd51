package kiv.communication

/**
 * Switches the selected heuristics on (without selected heuristics the user chooses them).
 */
case class EnableHeuristicsCommand() extends CosiCommand
