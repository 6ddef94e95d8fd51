/*
 * Adds no members; its self-type lets it mix only into Seq.
 */
package kiv.dataasm.refinement

import kiv.proof.Seq

trait LinearizeSeq {
  self: Seq =>
}
