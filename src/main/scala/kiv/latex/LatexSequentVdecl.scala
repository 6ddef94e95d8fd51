/*
 * Self-typed to Vdecl, so only a Vdecl can extend it; it adds no members.
 */
package kiv.latex

import kiv.prog.Vdecl

trait LatexSequentVdecl {
  self: Vdecl =>
}
