package kiv.proof

import kiv.kivstate.Devinfo

/** Proof tree functions that work on the current state. */
trait TreeFctDevinfo {
  self: Devinfo =>
}
