package kiv.prog

import kiv.expr.Expr
import kiv.util.KivType

/**
 * A restatement of the contract of the declaration declname in a reduced data ASM: stronger
 * pre, guarantee and post conditions and more atomic guards.
 */
abstract class ContractRestatement extends KivType {
  def declname: String
  def strengthenedPre: Expr
  def strengthenedGuar: Expr
  def atomicGuards: List[Expr]
  def strengthenedPost: Expr
  def isInterface: Boolean = false
  def isAuxiliary: Boolean = false
}
