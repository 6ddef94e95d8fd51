package kiv.simplifier

import kiv.expr.Expr

/** Pattern for the literals that go to the predicates of a structured sequent. */
object Predterm {
  def unapply(e: Expr): Option[Expr] = if (e.predtermp) Some(e) else None
}
