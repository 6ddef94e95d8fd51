package kiv.communication

/**
 * Deletes the named theorems (None: asks which).
 */
case class DeleteTheoremsCommand(names: Option[List[String]]) extends CosiCommand
