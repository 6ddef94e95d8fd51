package kiv.prog

import kiv.expr.Xov

/**
 * The kind of an operation declaration (Opdeclaration0) of a data ASM.
 */
abstract class OperationType {
  /** The thread variable of an operation that runs in a thread. */
  def threadId: Option[Xov] = None
  /** An operation of the interface (called from outside); auxiliary operations are not. */
  def isInterface: Boolean = !isAuxiliary
  def isAuxiliary: Boolean = false
  def isInitialization(): Boolean = isInstanceOf[InitializationOperation]
}
