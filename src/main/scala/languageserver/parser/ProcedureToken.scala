/*
 * Records a procedure call, placed at the call's location and named by the procsym of its proc.
 */
package languageserver.parser

import kiv.parser.{Location, PreProc}

/** A procedure called in a program. */
case class ProcedureToken(location: Location, proc: PreProc) extends KIVToken {
  def kind: String = "procedure"
  def stringPresentation: String = proc.proc.procsym.name
}

object ProcedureToken {
  def apply(proc: PreProc): ProcedureToken = ProcedureToken(proc.loc, proc)
}
