/*
 * Substitutes variables and types in the formula of an exception specification, keeping the
 * exception operation of an OpExceptionSpecification.
 */
package kiv.expr

/** Instantiation of exception specifications: of their formulas. */
trait InstExceptionSpecification { self: ExceptionSpecification =>
  def inst_exc(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean): ExceptionSpecification =
    this match {
      case OpExceptionSpecification(op, f) =>
        val sf = f.inst_expr(subst, tysubst, trp, substeqp)
        // When inst_expr returns the identical formula, the specification itself is returned, so
        // callers can detect "nothing changed" by reference.
        if (sf eq f) this else OpExceptionSpecification(op, sf)
      case DefaultExceptionSpecification(f) =>
        val sf = f.inst_expr(subst, tysubst, trp, substeqp)
        if (sf eq f) this else DefaultExceptionSpecification(sf)
    }
}
