package kiv.rule

import kiv.proof.Seq

/** Rewrite lemma functions on sequents. */
trait RewriteLemmaSeq {
  self: Seq =>
}
