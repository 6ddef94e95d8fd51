package kiv.communication

/**
 * Ends the prover.
 */
case class ExitKIVCommand() extends CosiCommand
