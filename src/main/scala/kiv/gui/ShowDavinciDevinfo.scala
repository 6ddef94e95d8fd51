package kiv.gui

import kiv.kivstate.Devinfo

trait ShowDavinciDevinfo {
  self: Devinfo =>
}
