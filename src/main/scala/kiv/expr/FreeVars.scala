package kiv.expr

/** Free variables of lists of expressions. */
object FreeVars {
  /** The free variables of all the expressions, each once, in order of first occurrence. */
  def free_exprlist(exprs: List[Expr]): List[Xov] = exprs.foldLeft(List[Xov]())((acc, e) => e.fre(acc)).reverse
}
