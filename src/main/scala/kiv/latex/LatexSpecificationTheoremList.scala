/*
 * Self-typed to TheoremList, so only a TheoremList can extend it; it adds no members.
 */
package kiv.latex

import kiv.spec.TheoremList

trait LatexSpecificationTheoremList {
  self: TheoremList =>
}
