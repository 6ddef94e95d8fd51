package kiv.latex

import kiv.expr.Type

trait LatexSpecificationType {
  self: Type =>
}
