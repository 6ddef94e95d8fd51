package kiv.communication

/**
 * Runs the menu entry of the given command word (e.g. "reload"); the entry asks for what it
 * needs through its own dialogs.
 */
case class MenuEntryCommand(word: String) extends CosiCommand
