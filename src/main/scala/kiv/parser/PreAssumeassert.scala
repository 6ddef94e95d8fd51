/*
 * An assertion holding a scope, a bound expression and a list of token locations.
 */
package kiv.parser

case class PreAssumeassert(scope: PreAssertionScope, bound: PreExpr, tokenlocs: List[Location]) extends PreAssertion
