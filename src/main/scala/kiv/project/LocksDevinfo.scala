package kiv.project

import kiv.kivstate.Devinfo

trait LocksDevinfo {
  self: Devinfo =>
}
