package kiv.proof

/** Removal of numbered expressions in all formulas of a sequent. */
trait RemnumexprSeq { self: Seq =>
  def remnumexpr: Seq = mapFmas(_.remnumexpr)
}
