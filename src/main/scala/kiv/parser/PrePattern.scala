package kiv.parser

import kiv.util.KivType

/** A heuristic pattern of a patterns file as written. */
case class PrePattern(name: StringAndLocation, keywordTokens: List[StringAndLocation], preexprs: List[PreExpr],
                      specNamesOfPattern: List[StringAndLocation], theoremNamesOfPattern: List[StringAndLocation],
                      commentsOfPattern: List[StringAndLocation]) extends KivType with SourceLocation {
  def getAllPreExprs: List[PreExpr] = preexprs
}
