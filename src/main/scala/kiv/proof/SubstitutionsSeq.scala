package kiv.proof

import kiv.expr.Expr

/** The terms of a sequent, the candidates of substitutions. */
trait SubstitutionsSeq { self: Seq =>
  def terms_of_seq(elimrulep: Boolean, elimheup: Boolean): List[Expr] =
    (ant ::: suc).flatMap(_.terms_of_expr(elimrulep, elimheup)).distinct
}
