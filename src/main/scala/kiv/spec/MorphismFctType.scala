package kiv.spec

import kiv.expr.Type

trait MorphismFctType {
  self: Type =>
}
