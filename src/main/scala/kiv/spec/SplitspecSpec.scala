package kiv.spec

trait SplitspecSpec {
  self: Spec =>
}
