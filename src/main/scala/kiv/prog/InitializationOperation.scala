package kiv.prog

import kiv.expr.Expr

/**
 * The initialization operation of a data ASM; condition restricts its inputs.
 */
case class InitializationOperation(condition: Expr) extends OperationType
