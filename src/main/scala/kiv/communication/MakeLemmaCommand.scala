package kiv.communication

/**
 * Makes a lemma of the sequent at the selected node of the tree in window id.
 */
case class MakeLemmaCommand(id: Int) extends CosiCommand
