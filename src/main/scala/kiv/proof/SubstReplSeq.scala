package kiv.proof

import kiv.expr.{Expr, Xov}

/** Substitution in all formulas of a sequent. */
trait SubstReplSeq { self: Seq =>
  def subst_seq(vars: List[Xov], terms: List[Expr], trp: Boolean, substeqp: Boolean): Seq =
    mapFmas(_.subst(vars, terms, trp, substeqp))

  /** Replaces the variables vars by terms everywhere, also where they are bound (a renaming). */
  def replace_seq(vars: List[Xov], terms: List[Expr], trp: Boolean): Seq =
    mapFmas(_.replace(vars, terms, trp))
}
