package kiv.prog

import kiv.expr.Xov

/**
 * An operation of the interface of a data ASM (neither initialization, recovery nor auxiliary),
 * run in the thread threadId in a concurrent data ASM.
 */
case class InterfaceOperation0(override val threadId: Option[Xov]) extends OperationType
