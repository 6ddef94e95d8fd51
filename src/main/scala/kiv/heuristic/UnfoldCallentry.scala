package kiv.heuristic

import kiv.expr.{Expr, PExpr, Xov}
import kiv.util.KivType

/**
 * A call a procedure body makes: the conditions under which it is reached, the variables it
 * blocks and the call itself.
 */
case class UnfoldCallentry(unfoldconds: List[Expr], unfoldblockedvars: List[Xov], unfoldcall: PExpr) extends KivType
