package kiv.instantiation

import kiv.expr.{Expr, Xov}

/** Unification of expressions: the unifier binding only the variables vars (fails if there is
 * none). */
trait UnifyExpr { self: Expr =>
  def unify(e2: Expr, vars: List[Xov]): List[(Xov, Expr)] = Unify.unify_exprs(this, e2, vars, Nil).reverse
}
