package kiv.project

import kiv.kivstate.Devinfo

trait InstallDevinfo {
  self: Devinfo =>
}
