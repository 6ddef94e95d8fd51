package kiv.spec

import kiv.expr.Type

trait ApplyMappingType {
  self: Type =>
}
