package kiv.communication

/**
 * Saves the current proof.
 */
case class UpdateProofCommand() extends CosiCommand
