package kiv.simplifier

import kiv.expr.Expr

/** Pattern for the literals that go to the predicates of a structured sequent: predicate applications
 * to terms and the state atoms of temporal logic (last, lastexc(...), blocked), propositions of the step. */
object Predterm {
  def unapply(e: Expr): Option[Expr] = if (e.predtermp || e.lastp || e.lastexcp || e.blockedp) Some(e) else None
}
