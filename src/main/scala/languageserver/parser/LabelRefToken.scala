package languageserver.parser

import kiv.parser.{Location, StringAndLocation}

/** A label referred to (e.g. in the label ranges of assertions). */
case class LabelRefToken(location: Location, strloc: StringAndLocation) extends KIVToken {
  def kind: String = "label"
  def stringPresentation: String = strloc.str
}

object LabelRefToken {
  def apply(strloc: StringAndLocation): LabelRefToken = LabelRefToken(strloc.loc, strloc)
}
