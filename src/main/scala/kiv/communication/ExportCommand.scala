package kiv.communication

/**
 * A menu entry of the current unit or project that writes or shows its output (HTML pages, LaTeX
 * files, statistics) and asks for what it needs itself, named by its typed command word.
 */
case class ExportCommand(entry: String) extends CosiCommand
