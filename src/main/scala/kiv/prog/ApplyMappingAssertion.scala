/*
 * Signature mappings of assertions, simple and full, both go through one match that takes a
 * formula-mapping function. Scopes, names and instantiations are kept.
 */
package kiv.prog

import kiv.expr._
import kiv.spec.Sigmap

/**
 * Mapping of assertions (see ApplyMappingProg): their formulas and bounds are mapped, the scopes
 * and names stay.
 */
trait ApplyMappingAssertion { self: Assertion =>

  /**
   * Invariants and bounds go through mapfma, and exception specifications through the simple hmap
   * even for full mappings. A contract assertion recurses only into its follow-up.
   */
  def ap_assertion_fmas(mapfma: Expr => Expr, hmap: Sigmap): Assertion = self match {
    case InvariantAssertion(scope, inv, excs, optbound) =>
      InvariantAssertion(scope, mapfma(inv), excs.map(_.ap_simplehmap(hmap)), optbound.map(mapfma))
    case AssumeInvariantAssertion(scope, inv, excs, optbound) =>
      AssumeInvariantAssertion(scope, mapfma(inv), excs.map(_.ap_simplehmap(hmap)), optbound.map(mapfma))
    case WfAssertion(scope, wfbound) => WfAssertion(scope, mapfma(wfbound))
    case StructAssertion(scope, structbound) => StructAssertion(scope, mapfma(structbound))
    case a: AnyCutAssertion => a.AnyCutAssertion(a.scope, mapfma(a.cutfma))
    case ContractAssertion(scope, specname, instname, lemmaname, inst, followup) =>
      ContractAssertion(scope, specname, instname, lemmaname, inst, followup.map(_.ap_assertion_fmas(mapfma, hmap)))
    // Call assertions and other kinds without formulas come back as the same object.
    case _ => self
  }

  def ap_simplehmap(hmap: Sigmap): Assertion = ap_assertion_fmas(_.ap_simplehmap_fma(hmap), hmap)

  def ap_hmap(hmap: Sigmap): Assertion = ap_assertion_fmas(_.ap_hmap_fma(hmap), hmap)
}
