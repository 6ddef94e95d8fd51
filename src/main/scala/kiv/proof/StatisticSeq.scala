package kiv.proof

/** The Statistic functions on sequents; the sequent's formulas carry them, none is called on the sequent. */
trait StatisticSeq { self: Seq =>
}
