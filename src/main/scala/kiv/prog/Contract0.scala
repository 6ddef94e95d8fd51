package kiv.prog

import kiv.expr.{Expr, ExceptionSpecification}
import kiv.printer.{Prepenv, Prepobj}

/**
 * Contract with precondition, guarantee, guards of the atomic steps, postcondition and exceptions.
 */
case class Contract0(pre: Expr, guar: Expr, atomicguards: List[Expr], post: Expr, exceptions: List[ExceptionSpecification]) extends OperationContract {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_contract0(container, pos, this)
}
