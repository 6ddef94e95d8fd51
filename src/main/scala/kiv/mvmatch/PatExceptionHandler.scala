package kiv.mvmatch

import kiv.prog.ExceptionHandler

/** Patterns of exception handlers (PatOpHandler, PatDefaultHandler). */
trait PatExceptionHandler extends Pat[ExceptionHandler] {
  def patprog: PatPExpr
}
