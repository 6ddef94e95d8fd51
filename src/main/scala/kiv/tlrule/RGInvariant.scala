package kiv.tlrule

import kiv.expr.{Expr, Xov}

/** Invariants of rely-guarantee formulas. */
object RGInvariant {
  /** The variables the environment leaves unchanged according to the formulas (x'' = x'). */
  def unchangedEnv(fmas: List[Expr]): List[Xov] = ???
}
