/*
 * Pairs an exception operation with the program that handles it, and rebuilds the handler only
 * when that program changes.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * case op: prog -- handles the exception op.
 */
case class OpHandler(op: Op, prog: PExpr) extends ExceptionHandler {
  override def ophandlerp: Boolean = true
  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): ExceptionHandler = {
    val sprog = prog.tlinst(vs, subst, tysubst, selp)
    // op is not instantiated here and carries over to the rebuilt handler.
    if (sprog eq prog) this else OpHandler(op, sprog)
  }
  def linrize: ExceptionHandler = {
    val sprog = prog.linrize
    if (sprog eq prog) this else OpHandler(op, sprog)
  }
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_ophandler(container, pos, this)
}
