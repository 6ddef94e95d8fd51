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

  /**
   * The term oldterm replaced by newterm in this program (or program expression), where both have
   * the same value: the program must assign none of their variables (tvs), else it stays as it
   * is, and parts that bind one of them (let, choose, forall, match) are left alone. E.g. in
   * if f(x) > 0 then y := f(x) + 1 the term f(x) becomes g(x); in x := f(x) nothing is replaced.
   */
  private[expr] def subst_term_in_prog(oldterm: Expr, newterm: Expr, tvs: List[Xov]): PExpr = {
    import kiv.prog._
    def rp(pe: PExpr): PExpr = pe.subst_term_in_prog(oldterm, newterm, tvs)
    def rt(e: Expr): Expr = e.subst_term_p(oldterm, newterm)
    def rpl(pes: List[PExpr]): List[PExpr] = { val spes = pes.map(rp); if (spes.corresponds(pes)(_ eq _)) pes else spes }
    this match {
      case e: Expr => rt(e)
      case pa: PAp =>
        val (sf, sargs) = (rp(pa.pfct), rpl(pa.ptermlist))
        if ((sf eq pa.pfct) && (sargs eq pa.ptermlist)) pa else PAp(sf, sargs)
      case p: Prog if p.asgv.exists(tvs.contains) => p
      case p: Prog =>
        val binds: List[Xov] = p match {
          case let: AnyLet => let.vdl.map(_.vari)
          case ch: AnyChoose => ch.choosevl
          case fa: Forall => fa.forallvl
          case MatchProg(mvar, cases) => mvar :: cases.flatMap(_.matchPat.free)
          case _ => Nil
        }
        if (binds.exists(tvs.contains)) p
        else p.mapsubprogs(rp) match {
          case Parasg1(asgs) =>
            val sasgs = asgs.map {
              case asg @ Asg(x, t) => val st = rp(t); if (st eq t) asg else Asg(x, st)
              case asg @ Casg(x, ct) => val sct = rt(ct); if (sct eq ct) asg else Casg(x, sct)
              case asg => asg
            }
            if (sasgs.corresponds(asgs)(_ eq _)) p else Parasg1(sasgs)
          case ai: AnyIf => val sb = rp(ai.bxp); if (sb eq ai.bxp) ai else ai.AnyIf(sb, ai.prog1, ai.optprog2)
          case aw: AnyWhile => val sb = rp(aw.bxp); if (sb eq aw.bxp) aw else aw.AnyWhile(sb, aw.prog)
          case let: AnyLet =>
            val svdl = let.vdl.map {
              case vd @ Vardecl(x, t) => val st = rp(t); if (st eq t) vd else Vardecl(x, st)
              case vd => vd
            }
            if (svdl.corresponds(let.vdl)(_ eq _)) let else let.AnyLet(svdl, let.prog)
          case ch: AnyChoose =>
            val sb = rt(ch.simplebxp); if (sb eq ch.simplebxp) ch else ch.AnyChoose(ch.choosevl, sb, ch.prog, ch.prog2)
          case fa @ Forall(vl, b, prog, fair) => val sb = rt(b); if (sb eq b) fa else Forall(vl, sb, prog, fair)
          case Await(b) => val sb = rt(b); if (sb eq b) p else Await(sb)
          case at @ Atomic(mt, b, prog) => val sb = rt(b); if (sb eq b) at else Atomic(mt, sb, prog)
          case lp @ Loop(prog, cxp) => val sc = rt(cxp); if (sc eq cxp) lp else Loop(prog, sc)
          case Exprprog(fma) => val sf = rt(fma); if (sf eq fma) p else Exprprog(sf)
          case ReturnProg(lbl, Some(t)) => val st = rp(t); if (st eq t) p else ReturnProg(lbl, Some(st))
          case c @ Call(proc, apl) =>
            val svals = rpl(apl.avalueparams); if (svals eq apl.avalueparams) c else Call(proc, apl.copy(avalueparams = svals))
          case c @ Bcall(proc, apl, cxp) =>
            val (svals, sc) = (rpl(apl.avalueparams), rt(cxp))
            if ((svals eq apl.avalueparams) && (sc eq cxp)) c else Bcall(proc, apl.copy(avalueparams = svals), sc)
          case sp => sp
        }
    }
  }

  /** As subst_term_h, also in programs where this is sound (see subst_term_in_prog). */
  private[expr] def subst_term_p(oldterm: Expr, newterm: Expr): Expr = {
    val e = this.asInstanceOf[Expr]
    val tvs = termvars(oldterm, newterm)
    def r(x: Expr): Expr = x.subst_term_p(oldterm, newterm)
    def rp(pe: PExpr): PExpr = pe.subst_term_in_prog(oldterm, newterm, tvs)
    def rx(excs: List[ExceptionSpecification]): List[ExceptionSpecification] = excs.map {
      case OpExceptionSpecification(op, f) => OpExceptionSpecification(op, r(f))
      case DefaultExceptionSpecification(f) => DefaultExceptionSpecification(r(f))
    }
    // in temporal formulas only rigid terms keep their value
    val rigidp = !tvs.exists(_.flexiblep)
    if (e == oldterm) newterm
    else e match {
      case Ap(f, args) =>
        val sf = r(f)
        val sargs = args.map(r)
        if ((sf eq f) && sargs.corresponds(args)(_ eq _)) e else Ap(sf, sargs)
      case b: Binder =>
        if (b.vl.exists(tvs.contains)) e
        else { val sb = r(b.body); if (sb eq b.body) e else b.Binder(b.vl, sb) }
      // a program that assigns none of the variables keeps the values of the terms
      case w: WPFma if !w.prog.asgv.exists(tvs.contains) =>
        val (sp, sf, sx) = (rp(w.prog), r(w.fma), rx(w.exceptions))
        if ((sp eq w.prog) && (sf eq w.fma) && sx == w.exceptions) e else w.WPFma(sp, sf, sx)
      case g: RGFma if rigidp && !g.prog.asgv.exists(tvs.contains) =>
        g.RGFma(g.vl, r(g.rely), r(g.guar), r(g.inv), g.optrun.map(r), rp(g.prog), r(g.fma), rx(g.exceptions))
      case v: Varprogexpr if rigidp => val sp = rp(v.prog); if (sp eq v.prog) e else Varprogexpr(v.vl, sp)
      case u: UnaryTLFma if rigidp => val sf = r(u.fma); if (sf eq u.fma) e else u.UnaryTLFma(sf)
      case b: BinaryTLFma if rigidp =>
        val (s1, s2) = (r(b.fma1), r(b.fma2))
        if ((s1 eq b.fma1) && (s2 eq b.fma2)) e else b.BinaryTLFma(s1, s2)
      case _ => e
    }
  }

  /** The expression with the term oldterm replaced by newterm; in programs (see subst_term_in_prog)
   * only if SubstTerm.allowSubstTermInProg is set. */
  def subst_trm(oldterm: Expr, newterm: Expr): PExpr = this match {
    case e: Expr => e.subst_term_h(oldterm, newterm, Nil)
    case p: kiv.prog.Prog =>
      if (SubstTerm.substterm_in_prog.value) p.subst_term_in_prog(oldterm, newterm, termvars(oldterm, newterm)) else p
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
      case _ => subst_term_p(oldterm, newterm) != subst_term_h(oldterm, newterm, Nil)
    }
    if (!inprog) (subst_term_h(oldterm, newterm, Nil), Nil, false)
    else {
      // the third component tells whether the replacement in programs went further
      val res = subst_term_p(oldterm, newterm)
      (res, Nil, res != subst_term_h(oldterm, newterm, Nil))
    }
  }
}
