/*
 * Self-typed to Module, so only a Module can extend it; it adds no members.
 */
package kiv.latex

import kiv.module.Module

trait LatexSpecificationModule {
  self: Module =>
}
