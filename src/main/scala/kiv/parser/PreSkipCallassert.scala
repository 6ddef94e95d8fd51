/*
 * Assertion carrying only its scope, located by the scope's span.
 */
package kiv.parser

case class PreSkipCallassert(scope: PreAssertionScope) extends PreAssertion
