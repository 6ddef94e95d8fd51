/*
 * An assertion that holds nothing but its scope.
 */
package kiv.parser

case class PreCallassert(scope: PreAssertionScope) extends PreAssertion
