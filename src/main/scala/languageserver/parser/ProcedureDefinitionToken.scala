package languageserver.parser

import kiv.parser.{Location, PreSigProc}

/** A procedure where the signature of a specification declares it. */
case class ProcedureDefinitionToken(procdef: PreSigProc) extends KIVToken {
  def location: Location = procdef.symloc.loc
  def kind: String = "procedure"
  def stringPresentation: String = procdef.symloc.sym.name
  override def isDefinition: Boolean = true
}
