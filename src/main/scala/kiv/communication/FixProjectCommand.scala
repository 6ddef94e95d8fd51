package kiv.communication

/**
 * Repairs the project's state files after an interrupted session.
 */
case class FixProjectCommand() extends CosiCommand
