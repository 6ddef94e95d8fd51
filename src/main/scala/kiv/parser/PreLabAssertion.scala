/*
 * Assertions that hold at label ranges, kept both as parsed preassertions and as assertions. The
 * conversion passes on only the labelranges and assertions, together with the specification name.
 * tokenlocations drops tokens located at ZeroLocation, and specNames reuses PreAssertions with an
 * empty token list.
 */
package kiv.parser

import kiv.prog.Assertion
import kiv.spec.{LabelRangedAssertions0, LabelRange}
import kiv.util.KivType

/** Assertions that hold at label ranges, as written and as inferred. */
case class PreLabAssertion(labelranges: List[LabelRange], preassertions: List[PreAssertion], assertions: List[Assertion], tokens: List[StringAndLocation]) extends KivType with SourceLocation {
  def toLabelRangedAssertions(specname: String): LabelRangedAssertions0 = LabelRangedAssertions0(specname, "", labelranges, assertions)
  def tokenlocations: List[Location] = tokens.map(_.loc) filter (l => l != ZeroLocation)
  def specNames: List[StringAndLocation] = PreAssertions(preassertions, Nil).specNames
}
