package kiv.proof

/** The Quantinst functions on sequents; the sequent's formulas carry them, none is called on the sequent. */
trait QuantinstSeq { self: Seq =>
}
