package languageserver.parser

import kiv.parser.{Location, StringAndLocation}

/** The name of a specification: a used specification or one named in a theorem or assertion. */
case class SpecificationNameToken(location: Location, strloc: StringAndLocation) extends KIVToken {
  def kind: String = "specification"
  def stringPresentation: String = strloc.str
}

object SpecificationNameToken {
  def apply(strloc: StringAndLocation): SpecificationNameToken = SpecificationNameToken(strloc.loc, strloc)
}
