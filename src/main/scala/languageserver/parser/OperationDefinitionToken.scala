package languageserver.parser

import kiv.parser.{Location, PreSigOp}

/** An operation where the signature of a specification declares it. */
case class OperationDefinitionToken(opdef: PreSigOp) extends KIVToken {
  def location: Location = opdef.symloc.loc
  def kind: String = "operation"
  def stringPresentation: String = opdef.symloc.sym.name
  override def isDefinition: Boolean = true
}
