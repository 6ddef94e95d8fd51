package kiv.communication

import kiv.command.Beginproofcmdparam

/**
 * Continues the proof named in the parameter.
 */
case class ContinueProofArgCommand(param: Beginproofcmdparam) extends CosiCommand
