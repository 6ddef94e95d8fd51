package kiv.expr

import kiv.prog.Prog

/**
 * Free variables. fre(vars) adds the free variables of this to vars (new ones in front); free
 * lists them in the order of their first occurrence. Variables bound by All, Ex and Lambda are
 * not free; the variable lists of Varprogexpr and the rely-guarantee formulas are. For a
 * program all its variables are taken.
 */
trait FreePExpr { self: PExpr =>

  private def adjoinall(xs: List[Xov], vars: List[Xov]): List[Xov] =
    xs.foldLeft(vars)((acc, x) => if (acc.contains(x)) acc else x :: acc)

  private def exc_fre(excs: List[ExceptionSpecification], vars: List[Xov]): List[Xov] =
    excs.foldLeft(vars)((acc, ex) => ex.fma.fre(acc))

  def fre(vars: List[Xov]): List[Xov] = this match {
    case x: Xov => adjoinall(List(x), vars)
    case _: InstOp => vars
    case Ap(f, args) => args.foldLeft(f.fre(vars))((acc, a) => a.fre(acc))
    case b: Binder => adjoinall(b.body.fre(Nil).reverse.filterNot(b.vl.contains), vars)
    case w: WPFma => exc_fre(w.exceptions, w.fma.fre(w.prog.fre(vars)))
    case r: RGFma =>
      val vs1 = r.prog.fre(adjoinall(r.vl, vars))
      val vs2 = (r.rely :: r.guar :: r.inv :: r.optrun.toList ::: List(r.fma)).foldLeft(vs1)((acc, e) => e.fre(acc))
      exc_fre(r.exceptions, vs2)
    case u: UnaryTLFma => u.fma.fre(vars)
    case b: BinaryTLFma => b.fma2.fre(b.fma1.fre(vars))
    case p: Prime => adjoinall(List(p.vari), vars)
    case p: Dprime => adjoinall(List(p.vari), vars)
    case o: OldXov => adjoinall(List(o.vari), vars)
    case n: Numexpr => n.numexpr.fre(vars)
    case v: Varprogexpr => v.prog.fre(adjoinall(v.vl, vars))
    case Laststep | Blocked | _: LastExc => vars
    case p: Prog => p.allvrs(vars)
    case pa: PAp => pa.ptermlist.foldLeft(pa.pfct.fre(vars))((acc, a) => a.fre(acc))
  }

  def free: List[Xov] = fre(Nil).reverse
}
