package kiv.command

import kiv.kivstate.Devinfo

trait ShowSeqDevinfo {
  self: Devinfo =>
}
