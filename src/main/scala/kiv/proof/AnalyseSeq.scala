package kiv.proof

/** The Analyse functions on sequents; the sequent's formulas carry them, none is called on the sequent. */
trait AnalyseSeq { self: Seq =>
}
