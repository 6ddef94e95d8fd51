package kiv.proof

import kiv.expr.{Expr, Xov}

/** Substitution in all formulas of a sequent. */
trait SubstReplSeq { self: Seq =>
  def subst_seq(vars: List[Xov], terms: List[Expr], trp: Boolean, substeqp: Boolean): Seq =
    mapFmas(_.subst(vars, terms, trp, substeqp))
}
