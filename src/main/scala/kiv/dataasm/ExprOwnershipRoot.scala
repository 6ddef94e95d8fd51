package kiv.dataasm

/** The root of an ownership tree: the trees of its owned expressions. */
case class ExprOwnershipRoot(subOwnerships: List[ExprOwnershipTree]) extends OwnershipTree {
  def allOwnerships: List[ExprOwnedBy] = subOwnerships.flatMap(_.allOwnerships)
}
