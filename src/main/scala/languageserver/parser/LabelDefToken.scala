package languageserver.parser

import kiv.parser.{Location, StringAndLocation}

/** A label where a program defines it ("lbl: prog"). */
case class LabelDefToken(location: Location, strloc: StringAndLocation) extends KIVToken {
  def kind: String = "label"
  def stringPresentation: String = strloc.str
  override def isDefinition: Boolean = true
}

object LabelDefToken {
  def apply(strloc: StringAndLocation): LabelDefToken = LabelDefToken(strloc.loc, strloc)
}
