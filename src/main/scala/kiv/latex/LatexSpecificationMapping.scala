/*
 * Self-typed to Mapping, so only a Mapping can extend it; it adds no members.
 */
package kiv.latex

import kiv.spec.Mapping

trait LatexSpecificationMapping {
  self: Mapping =>
}
