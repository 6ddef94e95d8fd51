package kiv.simplifier

import kiv.expr.{Ap, Expr, Xov}

/** Small helpers of the simplifier. */
object simplifyaux {
  /** Substitutes the terms for the variables in each equation. */
  def substitute_eqlist(xs: List[Xov], taus: List[Expr], eqs: List[Expr]): List[Expr] =
    eqs.map(_.special_subst_hh(xs, taus, false, true))

  /** Substitutes the terms for the variables in each (possibly temporal) formula. */
  def tlsubstitute_fmalist(xs: List[Xov], taus: List[Expr], fmas: List[Expr]): List[Expr] =
    fmas.map(_.special_subst_hh(xs, taus, false, true))

  /** The first result of f that is not null, or null. */
  def mapFirstNonNull[A](f: A => Expr, l: List[A]): Expr = {
    var rest = l
    while (rest.nonEmpty) {
      val res = f(rest.head)
      if (res != null) return res
      rest = rest.tail
    }
    null
  }

  /** fct applied to each argument list in turn, without reduction. */
  def mknap(fct: Expr, arglis: List[List[Expr]]): Expr = arglis.foldLeft(fct)((f, args) => Ap(f, args))
}
