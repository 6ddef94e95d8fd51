package kiv.communication

/**
 * A menu entry of proof trees that takes no argument ("tree", "make-lemma"); the entry asks for
 * what it needs through its own dialogs.
 */
case class TreeMenuCommand(entry: String) extends CosiCommand
