/*
 * Self-typed to Proc, so only a Proc can extend it; it adds no members.
 */
package kiv.latex

import kiv.prog.Proc

trait LatexSpecificationProc {
  self: Proc =>
}
