package kiv.proofreuse

import kiv.proof.Seq

trait MakePolymorphicSeq {
  self: Seq =>
}
