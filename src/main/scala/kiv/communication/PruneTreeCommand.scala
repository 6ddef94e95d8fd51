package kiv.communication

/**
 * Prunes the proof tree of window id at the selected node.
 */
case class PruneTreeCommand(id: Int) extends CosiCommand
