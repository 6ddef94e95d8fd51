package kiv.proofreuse

import kiv.expr.PExpr

trait MakePolymorphicPExpr {
  self: PExpr =>
}
