/*
 * Assertion scope holding only its tokens, which give its location.
 */
package kiv.parser

case class PreUniversalScope(tokens: List[StringAndLocation]) extends PreAssertionScope
