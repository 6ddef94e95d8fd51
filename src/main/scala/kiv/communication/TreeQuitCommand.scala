package kiv.communication

/**
 * Closes the proof tree window id.
 */
case class TreeQuitCommand(id: Int) extends CosiCommand
