package kiv.prog

import kiv.expr.{Expr, PExpr, Xov}

/**
 * Nondeterministic choice of values (choose and choose*); prog2 runs if no values exist.
 */
trait AnyChoose extends Prog {
  /** The keyword of the choice. */
  def chooseop: String
  /** The same kind of choose with other parts; this when all parts are the same objects. */
  def AnyChoose(svl: List[Xov], sbxp: Expr, sprog: PExpr, sprog2: PExpr): Prog =
    if ((svl eq choosevl) && (sbxp eq simplebxp) && (sprog eq prog) && (sprog2 eq prog2)) this
    else AnyChoose_noeqcheck(svl, sbxp, sprog, sprog2)
  /** The same kind of choose with other parts, always a new object. */
  def AnyChoose_noeqcheck(svl: List[Xov], sbxp: Expr, sprog: PExpr, sprog2: PExpr): Prog
  override def subpexprs: List[PExpr] = choosevl ::: List(simplebxp, prog, prog2)
}

object AnyChoose {
  def unapply(ch: AnyChoose): Some[(List[Xov], Expr, PExpr, PExpr, String)] =
    Some((ch.choosevl, ch.simplebxp, ch.prog, ch.prog2, ch.chooseop))
}
