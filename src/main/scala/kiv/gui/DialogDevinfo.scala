package kiv.gui

import kiv.kivstate.Devinfo

trait DialogDevinfo {
  self: Devinfo =>
}
