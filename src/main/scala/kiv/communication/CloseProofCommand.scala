package kiv.communication

/**
 * Closes the current proof, saving it if savep.
 */
case class CloseProofCommand(savep: Boolean) extends CosiCommand
