/*
 * An assertion holding a scope, a bound expression and token locations, shaped like PreCutassert.
 */
package kiv.parser

case class PreGenCutassert(scope: PreAssertionScope, bound: PreExpr, tokenlocs: List[Location]) extends PreAssertion
