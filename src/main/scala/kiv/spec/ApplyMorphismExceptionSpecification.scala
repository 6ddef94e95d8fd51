/*
 * Renames the operation and formula of an exception specification with a morphism.
 */
package kiv.spec

import kiv.expr.{DefaultExceptionSpecification, ExceptionSpecification, OpExceptionSpecification}

trait ApplyMorphismExceptionSpecification {
  self: ExceptionSpecification =>

  /** The exception specification with its operation and formula renamed. */
  def ap_morphism(morphism: Morphism): ExceptionSpecification = self match {
    case DefaultExceptionSpecification(e) =>
      val se = e.ap_morphism(morphism)
      // eq keeps the same object when the formula is unchanged.
      if (se eq e) self else DefaultExceptionSpecification(se)
    case OpExceptionSpecification(op, e) =>
      val sop = op.ap_morphism_op(morphism)
      val se = e.ap_morphism(morphism)
      // self comes back only if both parts are unchanged.
      if ((sop eq op) && (se eq e)) self else OpExceptionSpecification(sop, se)
    // Other kinds stay unrenamed.
    case _ => self
  }
}
