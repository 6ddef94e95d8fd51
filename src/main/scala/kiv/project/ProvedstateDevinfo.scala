package kiv.project

import kiv.kivstate.Devinfo

trait ProvedstateDevinfo {
  self: Devinfo =>
}
