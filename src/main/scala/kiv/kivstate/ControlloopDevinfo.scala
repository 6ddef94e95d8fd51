package kiv.kivstate

trait ControlloopDevinfo {
  self: Devinfo =>
}
