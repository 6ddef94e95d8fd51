package kiv.signature

import kiv.expr.ExceptionSpecification

trait CurrentsigExceptionSpecification { this: ExceptionSpecification =>
  /** Adds the exception's operation (if any) and the signature of its formula. */
  def cursig(sht: Currentsig): Currentsig = CurrentsigPExpr.cursig_fields(this, sht)
}
