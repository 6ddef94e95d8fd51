package kiv.proof

/** The EqualmodAC functions on sequents; the sequent's formulas carry them, none is called on the sequent. */
trait EqualmodACSeq { self: Seq =>
}
