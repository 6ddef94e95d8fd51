/*
 * Matches a pattern exception specification (this) against cobj, extending both maps; an operation
 * specification matches only the very same operation object (eq), and formulas are matched outside
 * function position.
 */
package kiv.expr

/** Matching of exception specifications: same kind, same exception, matching formulas. */
trait AcmatchExceptionSpecification { self: ExceptionSpecification =>
  def acmtch_excspec(cobj: ExceptionSpecification, matcher: Map[Xov, Expr], tymatcher: Map[TyOv, Type])
      : Option[(Map[Xov, Expr], Map[TyOv, Type])] = (this, cobj) match {
    case (OpExceptionSpecification(op, f), OpExceptionSpecification(cop, cf)) =>
      if (op eq cop) f.acmtch_expr(cf, matcher, tymatcher, false) else None
    case (DefaultExceptionSpecification(f), DefaultExceptionSpecification(cf)) => f.acmtch_expr(cf, matcher, tymatcher, false)
    case _ => None
  }
}
