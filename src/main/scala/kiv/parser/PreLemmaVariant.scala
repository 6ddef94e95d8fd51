package kiv.parser

import kiv.lemmabase.LemmaVariant
import kiv.util.KivType

/** A lemma variant of a theorem as written: its name, the lemma it varies and its kind. */
case class PreLemmaVariant(variantName: StringAndLocation, origLemmaName: Option[StringAndLocation], varianttype: StringAndLocation, variantFlags: List[StringAndLocation]) extends KivType with SourceLocation {
  def toLemmaVariant: LemmaVariant = LemmaVariant(variantName.str, origLemmaName.map(_.str), varianttype.str)
}
