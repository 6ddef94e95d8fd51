package kiv.command

import kiv.kivstate.Devinfo

trait SubproofDevinfo {
  self: Devinfo =>
}
