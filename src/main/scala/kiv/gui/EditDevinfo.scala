package kiv.gui

import kiv.kivstate.Devinfo

trait EditDevinfo {
  self: Devinfo =>
}
