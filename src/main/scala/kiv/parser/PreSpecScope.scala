/*
 * Assertion scope naming specnames; tokens add their locations to its span.
 */
package kiv.parser

case class PreSpecScope(tokens: List[StringAndLocation], override val specnames: List[StringAndLocation]) extends PreAssertionScope
