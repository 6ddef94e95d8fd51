/*
 * Adds no members; its self-type lets it mix only into ExceptionSpecification.
 */
package kiv.dataasm.refinement

import kiv.expr.ExceptionSpecification

trait LinearizeExceptionSpecification {
  self: ExceptionSpecification =>
}
