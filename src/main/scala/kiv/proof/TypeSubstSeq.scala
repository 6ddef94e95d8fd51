package kiv.proof

/** The TypeSubst functions on sequents; the sequent's formulas carry them, none is called on the sequent. */
trait TypeSubstSeq { self: Seq =>
}
