package kiv.prog

import kiv.expr.Xov

/**
 * An auxiliary operation; withInvariants says whether it establishes the invariants (all of them
 * if invariantNames is empty).
 */
case class AuxiliaryOperation0(withInvariants: Boolean, invariantNames: List[String], override val threadId: Option[Xov]) extends OperationType {
  override def isAuxiliary: Boolean = true
}
