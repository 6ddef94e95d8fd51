package kiv.rule

import kiv.kivstate.Devinfo

/** Proof lemma functions on the state. */
trait ProoflemmaDevinfo {
  self: Devinfo =>
}
