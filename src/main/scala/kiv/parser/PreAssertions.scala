package kiv.parser

import kiv.util.KivType

case class PreAssertions(preassertions: List[PreAssertion], tokens: List[StringAndLocation]) extends KivType with SourceLocation {
  /** The specifications named in the scopes and contract assertions. */
  def specNames: List[StringAndLocation] = preassertions flatMap { case PreApplyContractassert(scope, specname, _, _, _, _) => scope.specnames ++ specname.toList
  case a => a.scope.specnames }

  /** The locations of the keywords of the assertions. */
  def alltokenlocations: List[Location] =
    (tokens ++ preassertions.flatMap(_.factors.collect { case t: StringAndLocation => t })).map(_.loc) filter (l => l != ZeroLocation)
}
