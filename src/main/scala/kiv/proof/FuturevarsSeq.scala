package kiv.proof

import kiv.expr.Xov

/** The future variables of a sequent. */
trait FuturevarsSeq { self: Seq =>
  def futurevars: List[Xov] = (ant ::: suc).foldLeft(List[Xov]())((vs, fma) => fma.fut_expr(vs))
}
