package kiv.prog

import kiv.expr.{Expr, ExceptionSpecification}
import kiv.printer.{Prepenv, Prepobj}

/**
 * A contract that was strengthened: the original pre/guarantee/post (pre1, guar1, post1) and the
 * strengthened ones (pre2, guar2, post2).
 */
case class IncrementalContract0(pre1: Expr, guar1: Expr, post1: Expr, pre2: Expr, guar2: Expr, post2: Expr,
                                atomicguards: List[Expr], exceptions: List[ExceptionSpecification]) extends OperationContract {
  def pre: Expr = pre2
  def guar: Expr = guar2
  def post: Expr = post2
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_incrementalcontract0(container, pos, this)
}
