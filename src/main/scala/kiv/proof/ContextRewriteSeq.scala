package kiv.proof

/** The ContextRewrite functions on sequents; the sequent's formulas carry them, none is called on the sequent. */
trait ContextRewriteSeq { self: Seq =>
}
