/*
 * Self-typed to Spec, so only a Spec can extend it; it adds no members.
 */
package kiv.latex

import kiv.spec.Spec

trait LatexSpecificationSpec {
  self: Spec =>
}
