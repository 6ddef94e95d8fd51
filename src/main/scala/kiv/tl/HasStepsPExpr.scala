package kiv.tl

import kiv.expr.{Expr, PExpr}

/**
 * Mixed into PExpr: the parts of a program that run before its first step.
 */
trait HasStepsPExpr {
  this: PExpr =>

  /**
   * The exception formulas (lastexc) of the program that can be reached without a step.
   */
  def prog_non_step_lastexc_exprs: List[Expr] = ???
}
