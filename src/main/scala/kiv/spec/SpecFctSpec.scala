package kiv.spec

trait SpecFctSpec {
  self: Spec =>
}
