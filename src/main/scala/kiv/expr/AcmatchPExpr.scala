package kiv.expr

import kiv.instantiation.Instlist
import kiv.prog.Prog
import kiv.rewrite.{ACIList, InstallCode}
import kiv.simplifier.Csimprule
import kiv.util.Basicfuns.fail

/**
 * Matching of a pattern (this) against an object: the variables of the pattern are bound in
 * matcher, its type variables in tymatcher; None if they do not match. Variables are matched
 * by AcmatchXov, operations by their types, everything else part by part (the arguments of an
 * associative or commutative operation also modulo its installed rules).
 */
trait AcmatchPExpr { self: PExpr =>

  def acmtch_pexpr(cobj: PExpr, matcher: Map[Xov, Expr], tymatcher: Map[TyOv, Type],
                   functposp: Boolean = true): Option[(Map[Xov, Expr], Map[TyOv, Type])] = (this, cobj) match {
    case (e: Expr, ce: Expr) => e.acmtch_expr(ce, matcher, tymatcher, functposp)
    case (pa: PAp, cpa: PAp) if pa.ptermlist.length == cpa.ptermlist.length =>
      Acmatch.acmtch_pexprlist(pa.papexprs, cpa.papexprs, matcher, tymatcher, functposp)
    case (p: Prog, cp: Prog) =>
      if (p.getClass != cp.getClass) None else AcmatchPExpr.acmtch_parts(p.factors, cp.factors, matcher, tymatcher)
    case _ => None
  }

  def acmtch_expr(cobj: Expr, matcher: Map[Xov, Expr], tymatcher: Map[TyOv, Type],
                  functposp: Boolean = true): Option[(Map[Xov, Expr], Map[TyOv, Type])] = {
    val none: Option[(Map[Xov, Expr], Map[TyOv, Type])] = None
    def binder(vl: List[Xov], cvl: List[Xov], body: Expr, cbody: Expr) =
      if (vl.length != cvl.length) none
      else Acmatch.acmtch_xovlist(vl, cvl, matcher, tymatcher).flatMap { case (m, t) => body.acmtch_expr(cbody, m, t, false) }
    def excs(pe: List[ExceptionSpecification], ce: List[ExceptionSpecification], m: Map[Xov, Expr], t: Map[TyOv, Type]) =
      if (pe.length != ce.length) none else Acmatch.acmtch_excspeclist(pe, ce, m, t)
    def list(pe: List[Expr], ce: List[Expr], m: Map[Xov, Expr], t: Map[TyOv, Type]) =
      if (pe.length != ce.length) none else Acmatch.acmtch_exprlist(pe, ce, m, t, false)
    (this, cobj) match {
      case (x: Xov, _) => x.acmtch_xov(cobj, matcher, tymatcher, functposp)
      case (op: InstOp, cop: InstOp) =>
        if (op.rawop ne cop.rawop) none else op.typ.mtch_type(cop.typ, tymatcher).map((matcher, _))
      case (Ap(f, args), Ap(cf, cargs)) =>
        val (usedrules, usedrulno) = Acmatch.get_acmatch_usedrules
        val strict = if (args.length != cargs.length) none
          else f.acmtch_expr(cf, matcher, tymatcher, true).flatMap { case (m, t) => list(args, cargs, m, t) }
        // Failing that, an associative or commutative operation is matched modulo its installed rules.
        if (strict.isDefined || (f.is_assocp.isEmpty && f.is_commp.isEmpty)) strict
        else { Acmatch.restore_acmatch_used_rules(usedrules, usedrulno); Acmatch.acmtch_acargs(f, args, cf, cargs, matcher, tymatcher) }
      case (All(vl, b), All(cvl, cb)) => binder(vl, cvl, b, cb)
      case (Ex(vl, b), Ex(cvl, cb)) => binder(vl, cvl, b, cb)
      case (Lambda(vl, b), Lambda(cvl, cb)) => binder(vl, cvl, b, cb)
      case (w: WPFma, cw: WPFma) if w.getClass == cw.getClass =>
        w.prog.acmtch_pexpr(cw.prog, matcher, tymatcher, false).flatMap { case (m, t) =>
          w.fma.acmtch_expr(cw.fma, m, t, false).flatMap { case (m1, t1) => excs(w.exceptions, cw.exceptions, m1, t1) } }
      case (g: RGFma, cg: RGFma) if g.getClass == cg.getClass && g.vl.length == cg.vl.length =>
        Acmatch.acmtch_xovlist(g.vl, cg.vl, matcher, tymatcher).flatMap { case (m, t) =>
          list(g.rely :: g.guar :: g.inv :: g.optrun.toList ::: List(g.fma),
               cg.rely :: cg.guar :: cg.inv :: cg.optrun.toList ::: List(cg.fma), m, t) }.flatMap { case (m, t) =>
          g.prog.acmtch_pexpr(cg.prog, m, t, false) }.flatMap { case (m, t) => excs(g.exceptions, cg.exceptions, m, t) }
      case (u: UnaryTLFma, cu: UnaryTLFma) if u.getClass == cu.getClass => u.fma.acmtch_expr(cu.fma, matcher, tymatcher, false)
      case (b: BinaryTLFma, cb: BinaryTLFma) if b.getClass == cb.getClass =>
        list(List(b.fma1, b.fma2), List(cb.fma1, cb.fma2), matcher, tymatcher)
      case (Prime(v), Prime(cv)) => v.acmtch_xov(cv, matcher, tymatcher, functposp)
      case (Dprime(v), Dprime(cv)) => v.acmtch_xov(cv, matcher, tymatcher, functposp)
      case (OldXov(v), OldXov(cv)) => v.acmtch_xov(cv, matcher, tymatcher, functposp)
      case (Numexpr(e), Numexpr(ce)) => e.acmtch_expr(ce, matcher, tymatcher, false)
      case (Varprogexpr(vl, p), Varprogexpr(cvl, cp)) if vl.length == cvl.length =>
        Acmatch.acmtch_xovlist(vl, cvl, matcher, tymatcher).flatMap { case (m, t) => p.acmtch_pexpr(cp, m, t, false) }
      case (LastExc(o), LastExc(co)) => if (o == co) Some((matcher, tymatcher)) else none
      case (Laststep, Laststep) | (Blocked, Blocked) => Some((matcher, tymatcher))
      case _ => none
    }
  }

  /** The instantiation that makes the pattern pat equal to this, and the AC rules used (fails if
   * there is none). */
  def acmatch_pexpr(pat: PExpr, acilist: ACIList): (Instlist, List[Csimprule]) = {
    InstallCode.maybe_install_ac(acilist)
    Acmatch.init_acmatch(Nil, 0)
    pat.acmtch_pexpr(this, Map(), Map(), true) match {
      case Some((m, t)) => (Instlist(m.filter { case (x, e) => x != e }, t), Acmatch.get_acmatch_usedrules._1)
      case None => fail
    }
  }

  /** The expression instantiated with a match found by acmtch_expr. */
  def numinst_expr_ac(matcher: Map[Xov, Expr], tymatcher: Map[TyOv, Type]): Expr = this match {
    case e: Expr => e.inst_expr(matcher.filter { case (x, t) => x != t }, tymatcher, false, false)
    case _ => throw kiv.util.Typeerror(List(simpleClassName + ".numinst_expr_ac undefined"))
  }
}

object AcmatchPExpr {
  /**
   * Matches the parts of a program with the parts of another of the same kind: expressions and
   * programs are matched (binding the variables of the pattern), lists, options and other case
   * classes part by part, everything else must be equal.
   */
  def acmtch_parts(pats: List[Any], objs: List[Any], matcher: Map[Xov, Expr], tymatcher: Map[TyOv, Type])
      : Option[(Map[Xov, Expr], Map[TyOv, Type])] =
    if (pats.length != objs.length) None
    else pats.zip(objs).foldLeft(Option((matcher, tymatcher))) {
      case (Some((m, t)), (p, o)) => acmtch_part(p, o, m, t)
      case (None, _) => None
    }

  private def acmtch_part(pat: Any, obj: Any, matcher: Map[Xov, Expr], tymatcher: Map[TyOv, Type])
      : Option[(Map[Xov, Expr], Map[TyOv, Type])] = (pat, obj) match {
    case (pe: PExpr, ce: PExpr) => pe.acmtch_pexpr(ce, matcher, tymatcher, false)
    case (pl: List[_], cl: List[_]) => acmtch_parts(pl, cl, matcher, tymatcher)
    case (Some(p), Some(o)) => acmtch_part(p, o, matcher, tymatcher)
    case (pp: Product, cp: Product) if !pp.isInstanceOf[Type] && pp.getClass == cp.getClass =>
      acmtch_parts(pp.productIterator.toList, cp.productIterator.toList, matcher, tymatcher)
    case _ => if (pat == obj) Some((matcher, tymatcher)) else None
  }
}
