package kiv.prog

/**
 * The assertion holds in every proof.
 */
case object UniversalScope extends AssertionScope
