package languageserver.parser

import kiv.parser.{Location, PreSigTyCo}

/** A sort where the signature of a specification declares it. */
case class SortDefinitionToken(tycodef: PreSigTyCo) extends KIVToken {
  def location: Location = tycodef.symloc.loc
  def kind: String = "sort"
  def stringPresentation: String = tycodef.symloc.sym.name
  override def isDefinition: Boolean = true
}
