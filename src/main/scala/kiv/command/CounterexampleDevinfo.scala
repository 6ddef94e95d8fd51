package kiv.command

import kiv.kivstate.Devinfo

trait CounterexampleDevinfo {
  self: Devinfo =>
}
