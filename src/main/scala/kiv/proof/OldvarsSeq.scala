package kiv.proof

/** The Oldvars functions on sequents; the sequent's formulas carry them, none is called on the sequent. */
trait OldvarsSeq { self: Seq =>
}
