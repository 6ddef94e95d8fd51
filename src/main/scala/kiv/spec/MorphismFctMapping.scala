package kiv.spec

trait MorphismFctMapping {
  self: Mapping =>
}
