package kiv.dataasm

import kiv.expr.Xov

/** The owned expression ownedExpr with the ownerships of the expressions nested in it. */
case class ExprOwnershipTree(ownedExpr: ExprOwnedBy, subOwnerships: List[ExprOwnershipTree]) extends OwnershipTree {
  /** The guarded state variable. */
  def root: Xov = ownedExpr.guardedstate
  def allOwnerships: List[ExprOwnedBy] = ownedExpr :: subOwnerships.flatMap(_.allOwnerships)
}
