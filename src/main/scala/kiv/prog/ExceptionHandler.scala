package kiv.prog

import kiv.expr._
import kiv.util.KivType

/**
 * A handler of a try-catch: for one exception (OpHandler) or for all others (DefaultHandler).
 */
abstract class ExceptionHandler extends KivType with ACImatchExceptionHandler {
  def prog: PExpr
  def ophandlerp: Boolean = false
  /** The variables of the handler's program. */
  def allvrs(vars: List[Xov]): List[Xov] = prog.allvrs(vars)
  /** The handler with its program linearized (see LinearizeProg). */
  def linrize: ExceptionHandler
  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): ExceptionHandler
}
