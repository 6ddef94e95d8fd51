package kiv.project

import kiv.kivstate.Devinfo

trait ModreloadDevinfo {
  self: Devinfo =>
}
