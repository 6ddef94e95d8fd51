package kiv.expr

/** Variables of lists of expressions. */
object Vars {
  /** The variables of all the expressions, each once, in order of first occurrence. */
  def vars_exprlist(exprs: List[Expr]): List[Xov] = exprs.foldLeft(List[Xov]())((acc, e) => e.vrs(acc)).reverse
  def vars_pexprlist(pexprs: List[PExpr]): List[Xov] = pexprs.foldLeft(List[Xov]())((acc, e) => e.vrs(acc)).reverse
}
