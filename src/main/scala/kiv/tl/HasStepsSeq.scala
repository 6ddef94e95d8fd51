package kiv.tl

import kiv.proof.Seq

/**
 * Mixed into Seq; no member is used yet.
 */
trait HasStepsSeq {
  this: Seq =>
}
