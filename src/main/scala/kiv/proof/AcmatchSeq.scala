package kiv.proof

/** The Acmatch functions on sequents; the sequent's formulas carry them, none is called on the sequent. */
trait AcmatchSeq { self: Seq =>
}
