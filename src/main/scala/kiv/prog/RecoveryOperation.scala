package kiv.prog

import kiv.expr.Expr

/**
 * The recovery operation of a data ASM (run after a crash); condition restricts its inputs.
 */
case class RecoveryOperation(condition: Expr) extends OperationType
