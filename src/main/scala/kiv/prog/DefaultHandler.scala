/*
 * Holds the program run for exceptions that no operation handler catches.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * default: prog -- handles every exception that no OpHandler handles.
 */
case class DefaultHandler(prog: PExpr) extends ExceptionHandler {
  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): ExceptionHandler = {
    val sprog = prog.tlinst(vs, subst, tysubst, selp)
    // When instantiation returns the same program object, this handler is kept, so unchanged trees
    // stay shared.
    if (sprog eq prog) this else DefaultHandler(sprog)
  }
  def linrize: ExceptionHandler = {
    val sprog = prog.linrize
    if (sprog eq prog) this else DefaultHandler(sprog)
  }
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_defaulthandler(container, pos, this)
}
