package kiv.communication

/**
 * Continues after looking at the proof tree in window id.
 */
case class TreeContinueCommand(id: Int) extends CosiCommand
