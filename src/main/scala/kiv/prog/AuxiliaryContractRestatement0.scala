package kiv.prog

import kiv.expr.Expr

/**
 * Restatement of the contract of an auxiliary operation, with the invariants it establishes (all
 * if invariantNames is empty).
 */
case class AuxiliaryContractRestatement0(declname: String, withInvariants: Boolean, invariantNames: List[String],
                                         strengthenedPre: Expr, strengthenedGuar: Expr,
                                         atomicGuards: List[Expr], strengthenedPost: Expr) extends ContractRestatement {
  override def isAuxiliary: Boolean = true
}
