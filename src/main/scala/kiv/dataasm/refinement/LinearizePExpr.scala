package kiv.dataasm.refinement

import kiv.expr.PExpr

trait LinearizePExpr {
  self: PExpr =>
}
