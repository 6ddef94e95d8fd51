package kiv.expr

/** Replacement of terms in expressions (see SubstTermPExpr). */
trait SubstTermExpr extends SubstTermPExpr { self: Expr =>
  override def subst_trm(oldterm: Expr, newterm: Expr): Expr = subst_term_h(oldterm, newterm, Nil)
  def subst_term(oldterm: Expr, newterm: Expr): Expr = subst_trm(oldterm, newterm)
}
