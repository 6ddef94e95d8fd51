/*
 * Self-typed to Morphism, so only a Morphism can extend it; it adds no members.
 */
package kiv.latex

import kiv.spec.Morphism

trait LatexSpecificationMorphism {
  self: Morphism =>
}
