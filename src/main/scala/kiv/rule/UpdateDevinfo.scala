package kiv.rule

import kiv.kivstate.Devinfo

/** Updates of the state after a rule step. */
trait UpdateDevinfo {
  self: Devinfo =>
}
