/*
 * Assertion scope listing proofnames; tokens add their locations to its span.
 */
package kiv.parser

case class PreProofScope(tokens: List[StringAndLocation], proofnames: List[StringAndLocation]) extends PreAssertionScope
