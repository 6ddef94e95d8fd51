package kiv.proof

/** The Variables functions on sequents; the sequent's formulas carry them, none is called on the sequent. */
trait VariablesSeq { self: Seq =>
}
