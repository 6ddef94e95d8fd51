package kiv.proof

/** A premise closed by a proof lemma, i.e. by the subproof at that tree path. */
case class Prooflemmagoaltypeinfo(override val thelempath: List[Int]) extends Goaltypeinfo {
  override def prooflemmagoaltypeinfop(): Boolean = true
}
