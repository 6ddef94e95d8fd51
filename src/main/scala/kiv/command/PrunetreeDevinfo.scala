package kiv.command

import kiv.kivstate.Devinfo

trait PrunetreeDevinfo {
  self: Devinfo =>
}
