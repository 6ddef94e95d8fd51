package kiv.simplifier

import kiv.expr.{Ap, Expr}

/** Applications that are reduced when the function is a lambda expression. */
object redap {
  /** The application of fct to args, beta-reduced if fct is a lambda; the flag tells whether it was reduced. */
  def mkredapIntern(fct: Expr, args: List[Expr]): (Expr, Boolean) =
    if (fct.lambdap) (fct.lambdaexpr.subst_expr_reduce(fct.vl, args, true, false), true)
    else (Ap(fct, args), false)

  def mkredap(fct: Expr, args: List[Expr]): Expr = mkredapIntern(fct, args)._1

  /** Applies fct to each argument list in turn, reducing where possible. */
  def mknbetaap(fct: Expr, arglis: List[List[Expr]]): Expr = arglis.foldLeft(fct)((f, args) => mkredap(f, args))
}
