/*
 * An assertion holding a scope, a bound expression and the locations of its tokens.
 */
package kiv.parser

case class PreEstablishassert(scope: PreAssertionScope, bound: PreExpr, tokenlocs: List[Location]) extends PreAssertion
