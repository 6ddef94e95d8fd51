package kiv.simplifier

import kiv.expr.Expr

/** Pattern for the formula true. */
object True {
  def unapply(e: Expr): Boolean = e.truep
}
