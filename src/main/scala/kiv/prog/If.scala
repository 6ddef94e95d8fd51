package kiv.prog

import kiv.expr.PExpr

/**
 * if bxp then prog1 else prog2 with both branches; a conditional without else branch matches
 * with prog2 = skip.
 */
object If {
  def apply(bxp: PExpr, prog1: PExpr, prog2: PExpr): If0 = If0(bxp, prog1, Some(prog2))
  def unapply(p: If0): Some[(PExpr, PExpr, PExpr)] = Some((p.bxp, p.prog1, p.prog2))
}
