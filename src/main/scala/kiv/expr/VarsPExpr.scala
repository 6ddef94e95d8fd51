package kiv.expr

/** The variables of an expression or program: its free variables (see FreePExpr). */
trait VarsPExpr { self: PExpr =>
  def vrs(vars: List[Xov]): List[Xov] = fre(vars)
  def vars: List[Xov] = free
}
