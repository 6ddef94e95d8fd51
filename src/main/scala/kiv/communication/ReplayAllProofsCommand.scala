package kiv.communication

/**
 * Replays the proofs of the current unit; with justinvalid only the invalid ones. silentp asks no questions.
 */
case class ReplayAllProofsCommand(justinvalid: Boolean, silentp: Boolean) extends CosiCommand
