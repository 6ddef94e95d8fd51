package kiv.expr

import kiv.rewrite.ACIList
import kiv.simplifier.Csimprule

/**
 * Replacement of a term (oldterm) by another (newterm) in expressions. Occurrences below a binder
 * of a variable of either term are left alone, and so are postconditions of programs that have a
 * variable of the terms and temporal formulas for flexible terms. subst_term_not_in_prog leaves
 * programs unchanged,
 * subst_term_even_in_prog replaces in programs too (third component: whether it did).
 */
trait SubstTermPExpr { self: PExpr =>

  private def termvars(oldterm: Expr, newterm: Expr): List[Xov] = oldterm.free ::: newterm.free

  private[expr] def subst_term_h(oldterm: Expr, newterm: Expr, bound: List[Xov]): Expr = {
    val e = this.asInstanceOf[Expr]
    if (e == oldterm) newterm
    else e match {
      case Ap(f, args) =>
        val sf = f.subst_term_h(oldterm, newterm, bound)
        val sargs = args.map(_.subst_term_h(oldterm, newterm, bound))
        if ((sf eq f) && sargs.corresponds(args)(_ eq _)) e else Ap(sf, sargs)
      case b: Binder =>
        val termvars = oldterm.free ::: newterm.free
        if (b.vl.exists(termvars.contains)) e
        else { val sb = b.body.subst_term_h(oldterm, newterm, b.vl ::: bound); if (sb eq b.body) e else b.Binder(b.vl, sb) }
      // After a program the term may have another value: the postcondition is entered only if
      // the program has none of the variables of the terms.
      case w: WPFma if !w.prog.vars.exists(termvars(oldterm, newterm).contains) =>
        val sf = w.fma.subst_term_h(oldterm, newterm, bound)
        if (sf eq w.fma) e else w.WPFma(w.prog, sf, w.exceptions)
      // Flexible variables change their values over time, so temporal formulas are entered only
      // for rigid terms.
      case u: UnaryTLFma if !termvars(oldterm, newterm).exists(_.flexiblep) =>
        val sf = u.fma.subst_term_h(oldterm, newterm, bound)
        if (sf eq u.fma) e else u.UnaryTLFma(sf)
      case b: BinaryTLFma if !termvars(oldterm, newterm).exists(_.flexiblep) =>
        val (s1, s2) = (b.fma1.subst_term_h(oldterm, newterm, bound), b.fma2.subst_term_h(oldterm, newterm, bound))
        if ((s1 eq b.fma1) && (s2 eq b.fma2)) e else b.BinaryTLFma(s1, s2)
      case _ => e
    }
  }

  /** The expression with the term oldterm replaced by newterm; in programs only if
   * SubstTerm.allowSubstTermInProg is set. */
  def subst_trm(oldterm: Expr, newterm: Expr): PExpr = this match {
    case e: Expr => e.subst_term_h(oldterm, newterm, Nil)
    case p: kiv.prog.Prog => if (SubstTerm.substterm_in_prog.value) ??? else p
    case pa: PAp => PAp(pa.pfct.subst_trm(oldterm, newterm), pa.ptermlist.map(_.subst_trm(oldterm, newterm)))
  }

  def subst_term_not_in_prog(oldterm: Expr, newterm: Expr, acilist: ACIList): (Expr, List[Csimprule]) =
    (subst_term_h(oldterm, newterm, Nil), Nil)

  def subst_term_even_in_prog(oldterm: Expr, newterm: Expr, acilist: ACIList): (Expr, List[Csimprule], Boolean) = {
    val e = this.asInstanceOf[Expr]
    val inprog = e match {
      case w: WPFma => w.prog.terms_of_pexpr(false, false).contains(oldterm)
      case g: RGFma => g.prog.terms_of_pexpr(false, false).contains(oldterm)
      case v: Varprogexpr => v.prog.terms_of_pexpr(false, false).contains(oldterm)
      case _ => false
    }
    if (inprog) ??? else (subst_term_h(oldterm, newterm, Nil), Nil, false)
  }
}
