package kiv.spec

import kiv.proof.Seq

trait ApplyMappingSeq {
  self: Seq =>
}
