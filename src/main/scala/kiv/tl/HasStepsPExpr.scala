package kiv.tl

import kiv.expr.{Expr, PExpr}

/**
 * Mixed into PExpr: whether formulas and programs take steps.
 */
trait HasStepsPExpr {
  this: PExpr =>

  /**
   * The exception formulas (lastexc) of the program that can be reached without a step.
   */
  def prog_non_step_lastexc_exprs: List[Expr] = ???

  /**
   * Whether the formula, in the antecedent, makes the interval take steps.
   */
  def fma_steps_antp: HasStepsPExpr.Stepsinfo = ???
}

object HasStepsPExpr {
  /** falp: surely no step. */
  case class Stepsinfo(falp: Boolean)
}
