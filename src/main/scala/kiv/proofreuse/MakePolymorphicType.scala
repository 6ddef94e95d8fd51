package kiv.proofreuse

import kiv.expr.Type

trait MakePolymorphicType {
  self: Type =>
}
