package kiv.communication

/**
 * A result that the prover hands back to the user interface for a request it made (e.g. the
 * lemma variants generated for a theorem).
 */
trait KIVInterface
