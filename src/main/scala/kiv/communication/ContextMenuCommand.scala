package kiv.communication

/**
 * Shows the context menu of the places (paths, see kiv.command.Context) in the current goal: of
 * one formula, or of several formulas, and applies the chosen entry.
 */
case class ContextMenuCommand(paths: List[List[Int]]) extends CosiCommand
