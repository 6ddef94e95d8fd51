package kiv.spec

import kiv.expr.PExpr

trait ApplyMorphismPExpr {
  self: PExpr =>
}
