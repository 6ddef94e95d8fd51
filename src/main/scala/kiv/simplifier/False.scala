package kiv.simplifier

import kiv.expr.Expr

/** Pattern for the formula false. */
object False {
  def unapply(e: Expr): Boolean = e.falsep
}
