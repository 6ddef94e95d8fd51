package kiv.util

import kiv.kivstate.Devinfo

trait StatisticDevinfo {
  self: Devinfo =>
}
