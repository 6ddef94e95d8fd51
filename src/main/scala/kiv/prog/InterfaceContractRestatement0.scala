package kiv.prog

import kiv.expr.Expr

/**
 * Restatement of the contract of an interface operation.
 */
case class InterfaceContractRestatement0(declname: String, strengthenedPre: Expr, strengthenedGuar: Expr,
                                         atomicGuards: List[Expr], strengthenedPost: Expr) extends ContractRestatement {
  override def isInterface: Boolean = true
}
