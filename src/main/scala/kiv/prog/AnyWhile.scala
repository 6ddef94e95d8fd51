package kiv.prog

import kiv.expr.PExpr

/**
 * Loops with a test (while and while*).
 */
trait AnyWhile extends Prog {
  /** The same kind of loop with other parts; this when both parts are the same objects. */
  def AnyWhile(sbxp: PExpr, sprog: PExpr): Prog =
    if ((sbxp eq bxp) && (sprog eq prog)) this else AnyWhile_noeqcheck(sbxp, sprog)
  /** The same kind of loop with other parts, always a new object. */
  def AnyWhile_noeqcheck(sbxp: PExpr, sprog: PExpr): Prog
  override def subpexprs: List[PExpr] = List(bxp, prog)
}

object AnyWhile {
  def unapply(aw: AnyWhile): Some[(PExpr, PExpr)] = Some((aw.bxp, aw.prog))
}
