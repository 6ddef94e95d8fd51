package kiv.kivstate

trait KIV {
  self: Devinfo =>
}
