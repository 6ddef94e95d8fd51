package kiv.spec

import kiv.proof.Seq

trait ApplyMorphismSeq {
  self: Seq =>
}
