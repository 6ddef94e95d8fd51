/*
 * Assertion with a scope, a bound expression and tokenlocs that widen its span.
 */
package kiv.parser

case class PreWeakAssumeassert(scope: PreAssertionScope, bound: PreExpr, tokenlocs: List[Location]) extends PreAssertion
