/*
 * An assertion of the invariant inv, with exception specifications and an optional bound.
 */
package kiv.parser

case class PreInvassert(scope: PreAssertionScope, inv: PreExpr, excs: List[PreExceptionSpecification], optbound: Option[PreExpr]) extends PreAssertion
