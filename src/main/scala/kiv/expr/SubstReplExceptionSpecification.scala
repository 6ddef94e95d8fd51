/*
 * Applies substitution and replacement to the formula inside an exception specification and keeps
 * its operator. All four entry points go through withfma, which does the single rebuild step.
 */
package kiv.expr

/** Substitution and replacement in exception specifications: in their formulas. */
trait SubstReplExceptionSpecification { self: ExceptionSpecification =>
  /**
   * If f gives back the identical formula (checked with eq), the same specification object is
   * returned rather than a rebuilt one.
   */
  private def withfma(f: Expr => Expr): ExceptionSpecification = this match {
    case OpExceptionSpecification(op, fma) => val sf = f(fma); if (sf eq fma) this else OpExceptionSpecification(op, sf)
    case DefaultExceptionSpecification(fma) => val sf = f(fma); if (sf eq fma) this else DefaultExceptionSpecification(sf)
  }
  def replace(vars: List[Xov], terms: List[Expr], trp: Boolean): ExceptionSpecification = withfma(_.replace(vars, terms, trp))
  def repl(vars: List[Xov], terms: List[Expr], trp: Boolean): ExceptionSpecification = withfma(_.repl(vars, terms, trp))
  def subst(vars: List[Xov], terms: List[Expr], trp: Boolean, substeqp: Boolean): ExceptionSpecification =
    withfma(_.subst(vars, terms, trp, substeqp))
  def subst_exc(vars: List[Xov], terms: List[Expr], trp: Boolean, substeqp: Boolean): ExceptionSpecification =
    subst(vars, terms, trp, substeqp)
}
