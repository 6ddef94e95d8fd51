/*
 * Has the same fields as PreInvassert: a scope, the invariant inv, exception specifications and an
 * optional bound.
 */
package kiv.parser

case class PreAssumeInvassert(scope: PreAssertionScope, inv: PreExpr, excs: List[PreExceptionSpecification], optbound: Option[PreExpr]) extends PreAssertion
