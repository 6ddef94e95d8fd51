package kiv.expr

import kiv.prog.Prog

/** Future variables (see FuturevarsExpr); of a program these are its flexible variables. */
trait FuturevarsPExpr { self: PExpr =>
  def fut_pexpr(vars: List[Xov]): List[Xov] = this match {
    case e: Expr => e.fut_expr(vars)
    case p: Prog => p.vars.filter(_.flexiblep).foldLeft(vars)((acc, x) => if (acc.contains(x)) acc else x :: acc)
    case pa: PAp => pa.papexprs.foldLeft(vars)((acc, pe) => pe.fut_pexpr(acc))
  }
}
