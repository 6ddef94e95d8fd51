package kiv.prog

import kiv.expr.PExpr
import kiv.util.Typeerror

/**
 * Conditionals (if and if*). Without an else branch, prog2 is skip.
 */
trait AnyIf extends Prog {
  def optprog2: Option[PExpr]
  override def prog2: PExpr = optprog2.getOrElse(Skip)
  /** The same kind of conditional with other parts; this when all parts are the same objects. */
  def AnyIf(sbxp: PExpr, sprog1: PExpr, soptprog2: Option[PExpr]): Prog =
    if ((sbxp eq bxp) && (sprog1 eq prog1) && (soptprog2.orNull eq optprog2.orNull)) this
    else AnyIf_noeqcheck(sbxp, sprog1, soptprog2)
  /** The same kind of conditional with other parts, always a new object. */
  def AnyIf_noeqcheck(sbxp: PExpr, sprog1: PExpr, soptprog2: Option[PExpr]): Prog
  override def subpexprs: List[PExpr] = bxp :: prog1 :: optprog2.toList
}

object AnyIf {
  def unapply(ai: AnyIf): Some[(PExpr, PExpr, Option[PExpr])] = Some((ai.bxp, ai.prog1, ai.optprog2))
}
