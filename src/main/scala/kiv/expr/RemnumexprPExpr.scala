package kiv.expr

import kiv.prog.Prog

/** Removal of the number expressions: Numexpr(e) is replaced by e. Programs have none. */
trait RemnumexprPExpr { self: PExpr =>
  def remnumexpr: PExpr = this match {
    case e: Expr => e.remnumexpr
    case p: Prog => p
    case pa: PAp => PAp(pa.pfct.remnumexpr, pa.ptermlist.map(_.remnumexpr))
  }
}
