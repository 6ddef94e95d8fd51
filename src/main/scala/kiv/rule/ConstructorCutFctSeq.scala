package kiv.rule

import kiv.proof.Seq

/** Constructor cut functions on sequents. */
trait ConstructorCutFctSeq {
  self: Seq =>
}
