/*
 * Renames symbols inside program assertions, case by case. Invariant-style assertions map their
 * invariant, exception specifications and optional well-founded bound. Cut, wf and struct
 * assertions map their single formula or bound, and wf and struct are rebuilt through ProgConstrs.
 * Contract assertions map their instantiation list and their follow-up assertion, and call and
 * skip-call assertions are returned unchanged.
 */
package kiv.spec

import kiv.prog._
import kiv.instantiation.Instlist

trait ApplyMorphismAssertion { self: Assertion =>

  def ap_morphism(morphism: Morphism): Assertion = this match {
    case InvariantAssertion(scope, invariant, exceptions, wfbound) =>
      val mappedexceptions = exceptions.map{_.ap_morphism(morphism)}
      val mappedwfbound = wfbound.map{_.ap_morphism(morphism)}
      InvariantAssertion(scope, invariant.ap_morphism(morphism), mappedexceptions, mappedwfbound)

    case AssumeInvariantAssertion(scope, invariant, exceptions, wfbound) =>
      val mappedexceptions = exceptions.map{_.ap_morphism(morphism)}
      val mappedwfbound = wfbound.map{_.ap_morphism(morphism)}
      AssumeInvariantAssertion(scope, invariant.ap_morphism(morphism), mappedexceptions, mappedwfbound)

    case a:AnyCutAssertion =>
      val mcutfma = a.cutfma.ap_morphism(morphism)
      a.AnyCutAssertion(a.scope,mcutfma)

    case a:WfAssertion =>
      val WfAssertion(scope, wfbound) = a
      ProgConstrs.mkwfassert(scope, wfbound.ap_morphism(morphism))

    case a: StructAssertion =>
      val StructAssertion(scope, structbound) = a
      ProgConstrs.mkstructassert(scope, structbound.ap_morphism(morphism))

    case ContractAssertion(scope, specname, instname, lemmaname, instlist, followupAssert) =>
      val Instlist(subst, tysubst) = instlist
      // Substitution keys go through ap_morphism_xov so they stay variables, while values are
      // general expressions; transform keeps each type variable key and renames only its target
      // type.
      val mapsubst = subst.map{case (k,v) => (k.ap_morphism_xov(morphism), v.ap_morphism(morphism))}
      val maptysubst = tysubst.transform((k, v) => v.ap_morphism(morphism))
      val newfollowupAssert = followupAssert.map(_.ap_morphism(morphism))
      ContractAssertion(scope, specname, instname, lemmaname, Instlist(mapsubst, maptysubst), newfollowupAssert)

    case _:CallAssertion =>
      this

    case _:SkipCallAssertion =>
      this
  }

}
