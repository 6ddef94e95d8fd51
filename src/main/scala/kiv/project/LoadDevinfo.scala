package kiv.project

import kiv.kivstate.Devinfo

trait LoadDevinfo {
  self: Devinfo =>
}
