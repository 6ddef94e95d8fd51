package kiv.rule

import kiv.expr.PExpr

/** Equation functions (inserting equations) on expressions and programs. */
trait EquationPExpr {
  self: PExpr =>
}
