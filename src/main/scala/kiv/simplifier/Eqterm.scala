package kiv.simplifier

import kiv.expr.Expr

/** Pattern for the literals that go to the equations of a structured sequent. */
object Eqterm {
  def unapply(e: Expr): Option[Expr] = if (e.eqtermp) Some(e) else None
}
