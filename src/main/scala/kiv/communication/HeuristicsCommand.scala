package kiv.communication

/**
 * Selects the heuristics of the current unit (names of heuristics or of heuristic sets) and
 * switches them on; None lets the user choose them.
 */
case class HeuristicsCommand(names: Option[List[String]]) extends CosiCommand
