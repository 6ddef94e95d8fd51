package kiv.dataasm

/** The ownerships of a state variable ordered by the nesting of their access forms. */
abstract class OwnershipTree {
  def subOwnerships: List[ExprOwnershipTree]
  /** The owned expressions of this tree, from the top. */
  def allOwnerships: List[ExprOwnedBy]
}
