package kiv.gui

import kiv.kivstate.Devinfo

trait OutputFunctionsDevinfo {
  self: Devinfo =>
}
