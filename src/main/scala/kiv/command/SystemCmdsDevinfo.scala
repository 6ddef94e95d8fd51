package kiv.command

import kiv.kivstate.Devinfo

trait SystemCmdsDevinfo {
  self: Devinfo =>
}
