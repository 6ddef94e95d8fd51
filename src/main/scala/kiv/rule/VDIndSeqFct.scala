package kiv.rule

import kiv.proof.Seq

/** VD induction functions on sequents. */
trait VDIndSeqFct {
  self: Seq =>
}
