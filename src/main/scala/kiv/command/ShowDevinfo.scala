package kiv.command

import kiv.kivstate.Devinfo

trait ShowDevinfo {
  self: Devinfo =>
}
