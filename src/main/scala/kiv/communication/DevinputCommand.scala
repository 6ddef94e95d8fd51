package kiv.communication

/**
 * A menu entry of the project or of a unit that takes no argument (the entry asks for what it
 * needs through its own dialogs), named by its typed command word, e.g. "reload-spec".
 */
case class DevinputCommand(entry: String) extends CosiCommand
