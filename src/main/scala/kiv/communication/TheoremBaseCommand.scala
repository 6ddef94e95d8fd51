package kiv.communication

/**
 * Runs the menu entry of the proofs, the theorem base or its rules (forward, cut rules, features)
 * that the command word names; the entry asks for what it needs through its own dialogs.
 */
case class TheoremBaseCommand(entry: String) extends CosiCommand
