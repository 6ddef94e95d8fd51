package kiv.prog

/**
 * The assertion holds in the named specifications.
 */
case class SpecScope(specNames: List[String]) extends AssertionScope
