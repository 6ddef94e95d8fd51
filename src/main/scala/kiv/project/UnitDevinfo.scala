package kiv.project

import kiv.kivstate.Devinfo

trait UnitDevinfo {
  self: Devinfo =>
}
