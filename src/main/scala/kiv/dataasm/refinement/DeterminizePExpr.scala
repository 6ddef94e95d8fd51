package kiv.dataasm.refinement

import kiv.expr.PExpr

trait DeterminizePExpr {
  self: PExpr =>
}
