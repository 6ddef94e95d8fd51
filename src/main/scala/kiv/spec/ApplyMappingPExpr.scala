package kiv.spec

import kiv.expr.PExpr

trait ApplyMappingPExpr {
  self: PExpr =>
}
