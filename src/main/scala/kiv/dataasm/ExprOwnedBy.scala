package kiv.dataasm

import kiv.expr.{Ap, Expr, Op, Xov}
import kiv.util.KivType

/**
 * The access form ownee (over the state variable guardedstate) is owned by owner; predicate
 * abbreviates the guarantee, if any.
 */
case class ExprOwnedBy(ownee: Expr, owner: Expr, guardedstate: Xov, predicate: Option[Op]) extends KivType {
  /** The nesting depth of the access form ownee (0 for a variable). */
  lazy val depth: Int = ExprOwnedBy.depth(ownee)
}

object ExprOwnedBy {
  private def depth(expr: Expr): Int = expr match {
    case Ap(fct, args) => 1 + (depth(fct) :: args.map(depth)).max
    case _ => 0
  }
}
