package kiv.communication

/**
 * Searches a counterexample for the current goal.
 */
case class CounterexampleCommand() extends CosiCommand
