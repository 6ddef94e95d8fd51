/*
 * Assertion with a scope, a bound expression and token locations tokenlocs.
 */
package kiv.parser

case class PreWfassert(scope: PreAssertionScope, bound: PreExpr, tokenlocs: List[Location]) extends PreAssertion
