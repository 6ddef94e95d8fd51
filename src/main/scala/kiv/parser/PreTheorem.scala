package kiv.parser

import kiv.util.KivType

/** A theorem (sequent or contract theorem) of a specification or theorem file as written. */
abstract class PreTheorem extends KivType with SourceLocation {
  def theoremname: StringAndLocation
  def _theoremname: StringAndLocation = theoremname
  def prelemmavariants: List[PreLemmaVariant] = Nil
  def preusedfors: List[StringAndLocation] = Nil
  def contracttheoremp: Boolean = false
  def getAllPreExprs: List[PreExpr]
  /** The keywords of the theorem and its comment (ZeroLocation where the text has none). */
  def keywordTokens: List[StringAndLocation] = Nil
  def theoremComment: StringAndLocation = StringAndLocation("", ZeroLocation)
}
