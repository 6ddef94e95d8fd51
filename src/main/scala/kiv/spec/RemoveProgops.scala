package kiv.spec

import kiv.expr.{Expr, Op, Xov}

/** Removes the operations that a mapping maps to procedures (progops) from formulas. */
object RemoveProgops {
  /**
   * The formula without applications of progops: each application is replaced by a new variable
   * (avoiding genvars) that the formula quantifies, with the equation that defines it.
   */
  def removeProgopsFma(fma: Expr, genvars: List[Xov], progops: List[Op]): Expr = ???
}
