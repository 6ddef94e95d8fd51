package kiv.communication

/**
 * Saves the view of the proof tree of window id pruned at the selected node.
 */
case class SavePruneViewTreeCommand(id: Int) extends CosiCommand
