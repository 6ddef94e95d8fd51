/*
 * An assertion holding a scope, a bound expression and token locations, shaped like
 * PreAssumeassert.
 */
package kiv.parser

case class PreCutassert(scope: PreAssertionScope, bound: PreExpr, tokenlocs: List[Location]) extends PreAssertion
