package kiv.simplifier

import kiv.expr.{Expr, PExpr, Xov}

/** Choosing the side of an equation that is substituted by the other. */
trait SimplifyAuxPExpr { self: PExpr =>

  private def var_side(l: Expr, r: Expr): Option[(Xov, Expr)] =
    if (l.xovp && !r.free.contains(l.asInstanceOf[Xov])) Some((l.asInstanceOf[Xov], r)) else None

  /**
   * For an equation x = t or t = x, where the variable x does not occur in t, the pair (x, t); a
   * variable on the left is preferred.
   */
  def select_var_term_easy(optstrseq: Option[Structseq]): Option[(Xov, Expr)] =
    if (!eqp) None else var_side(term1, term2).orElse(var_side(term2, term1))

  def newselect_var_term_easy(optstrseq: Option[StructseqWithFmainfos]): Option[(Xov, Expr)] =
    select_var_term_easy(optstrseq.map(_.toStructseq))

  /**
   * The side of the equation (or equivalence) to replace and its replacement: a variable not
   * occurring on the other side, else a term whose leading operation is selected in selvt and does
   * not occur on the other side.
   */
  def select_var_term(selvt: Selvarterm): Option[(Expr, Expr)] =
    if (!eqp && !equivp) None
    else {
      val (l, r) = (if (eqp) term1 else fma1, if (eqp) term2 else fma2)
      var_side(l, r).orElse(var_side(r, l)).orElse {
        def selp(t: Expr) = {
          val f = if (t.app) t.fct else t
          f.instopp && f.rawop.isInstanceOf[kiv.expr.Op] &&
          selvt.selops.contains(f.rawop) && !selvt.noselops.contains(f.rawop)
        }
        if (selp(l) && !r.subtermp(l)) Some((l, r))
        else if (selp(r) && !l.subtermp(r)) Some((r, l))
        else None
      }
    }

  /** Substitutes the terms for the variables (see InstExpr.inst for the two flags). */
  def special_subst_hh(xs: List[Xov], taus: List[Expr], tracep: Boolean, substeqp: Boolean): Expr =
    toExpr.inst(xs.zip(taus).toMap, Map(), tracep, substeqp)

  def special_subst(x: Xov, tau: Expr, tracep: Boolean, substeqp: Boolean): Expr =
    special_subst_hh(List(x), List(tau), tracep, substeqp)

  /** As special_subst_hh, for expressions and programs. */
  def special_subst_hh_pexpr(xs: List[Xov], taus: List[Expr], tracep: Boolean, substeqp: Boolean): PExpr =
    if (exprp) special_subst_hh(xs, taus, tracep, substeqp)
    else tlinst(Nil, xs.zip(taus).toMap, Map(), false)
}
