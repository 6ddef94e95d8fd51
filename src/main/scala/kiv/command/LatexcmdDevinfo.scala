package kiv.command

import kiv.kivstate.Devinfo

trait LatexcmdDevinfo {
  self: Devinfo =>
}
