package kiv.project

import kiv.kivstate.Devinfo

trait SaveDevinfo {
  self: Devinfo =>
}
