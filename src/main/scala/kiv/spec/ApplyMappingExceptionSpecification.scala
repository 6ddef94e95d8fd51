/*
 * Maps exception specifications simply under a Sigmap.
 */
package kiv.spec

import kiv.expr.{DefaultExceptionSpecification, ExceptionSpecification, OpExceptionSpecification}

trait ApplyMappingExceptionSpecification {
  self: ExceptionSpecification =>

  /** The exception specification with its operation and formula mapped simply. */
  def ap_simplehmap(hmap: Sigmap): ExceptionSpecification = self match {
    case DefaultExceptionSpecification(e) =>
      val se = e.ap_simplehmap_fma(hmap)
      // eq returns the same object when the formula is unchanged.
      if (se eq e) self else DefaultExceptionSpecification(se)
    case OpExceptionSpecification(op, e) =>
      val sop = op.ap_hmap_partialop(hmap)
      val se = e.ap_simplehmap_fma(hmap)
      // self comes back only if the operation and the formula are both unchanged.
      if ((sop eq op) && (se eq e)) self else OpExceptionSpecification(sop, se)
    // Other kinds stay unmapped.
    case _ => self
  }
}
