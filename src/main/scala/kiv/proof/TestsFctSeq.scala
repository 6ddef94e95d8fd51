package kiv.proof

/** Tests on sequents. */
trait TestsFctSeq { self: Seq =>
  /** Every formula of the sequent is one of dynamic logic, without temporal logic. */
  def dlseqp: Boolean = (ant ::: suc).forall(_.DLexprp)
}
