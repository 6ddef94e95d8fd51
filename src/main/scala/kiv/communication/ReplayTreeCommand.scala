package kiv.communication

/**
 * Replays the proof tree of window id from the selected node.
 */
case class ReplayTreeCommand(id: Int) extends CosiCommand
