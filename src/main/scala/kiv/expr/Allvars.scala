package kiv.expr

import kiv.util.Destrfuns.nreverse

/** All variables (free and bound) of lists of expressions and exception specifications. */
object Allvars {
  /** Adds the variables of the formulas of the exception specifications to vars. */
  def exceptions_allvrs(vars: List[Xov], exceptions: List[ExceptionSpecification]): List[Xov] =
    exceptions.foldLeft(vars)((acc, ex) => ex.fma.allvrs(acc))

  /** All variables of the expressions, each once, in order of first occurrence. */
  def allvars_exprlist(exprs: List[Expr]): List[Xov] =
    nreverse(exprs.foldLeft(List[Xov]())((acc, e) => e.allvrs(acc)))
}
