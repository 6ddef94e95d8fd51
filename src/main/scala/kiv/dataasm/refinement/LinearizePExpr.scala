package kiv.dataasm.refinement

import kiv.expr.{Expr, PAp, PExpr}
import kiv.prog.{Atomic, If0, Prog}
import kiv.spec.LinPoint

/**
 * Linearization (see LinearizeProg) of the parts of a program. Prog has its own linrize; an
 * expression holds no linearization point and stays as it is. The operations are given by the
 * views of the companion, so that an expression is linearized to an expression.
 */
trait LinearizePExpr {
  self: PExpr =>
}

object LinearizePExpr {

  implicit class LinearizeExprOps(val expr: Expr) extends AnyVal {
    def linrize: Expr = expr
  }

  implicit class LinearizeAnyPExprOps(val pexpr: PExpr) extends AnyVal {
    def linrize: PExpr = pexpr match {
      case prog: Prog => prog.linrize
      case pap: PAp =>
        val sfct = linrize_pexpr(pap.pfct)
        val sterms = pap.ptermlist.map(linrize_pexpr)
        if ((sfct eq pap.pfct) && sterms.zip(pap.ptermlist).forall(x => x._1 eq x._2)) pap else PAp(sfct, sterms)
      case _ => pexpr
    }

    /** Places the linearization point lp at this program (see LinearizeProg.buildLinpoint). */
    def buildLinpoint(lp: LinPoint, ifandsetlin: If0, atom: Atomic): Prog = pexpr.toProg.buildLinpoint(lp, ifandsetlin, atom)
  }

  private def linrize_pexpr(pexpr: PExpr): PExpr = new LinearizeAnyPExprOps(pexpr).linrize
}
