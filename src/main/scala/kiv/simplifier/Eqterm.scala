package kiv.simplifier

import kiv.expr.Expr

/** Pattern for the literals that go to the equations of a structured sequent: equations between
 * terms and boolean variables (an antecedent x stands for x = true, see Congruence.anteqToCCEq). */
object Eqterm {
  def unapply(e: Expr): Option[Expr] = if (e.eqtermp || e.xovp) Some(e) else None
}
