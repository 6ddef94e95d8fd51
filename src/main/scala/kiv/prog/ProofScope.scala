package kiv.prog

/**
 * The assertion holds in the proofs of the named lemmas.
 */
case class ProofScope(proofNames: List[String]) extends AssertionScope
