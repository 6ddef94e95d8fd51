/*
 * Adds no members; its self-type lets it mix only into Vdecl.
 */
package kiv.dataasm.refinement

import kiv.prog.Vdecl

trait DeterminizeVdecl {
  self: Vdecl =>
}
