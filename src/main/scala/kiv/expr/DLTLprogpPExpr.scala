package kiv.expr

/**
 * Programs of dynamic logic: sequential programs, without the constructs of interleaved
 * (temporal) programs. Expressions answer with DLTLprogpExpr, programs with TLFctProg.
 */
trait DLTLprogpPExpr { self: PExpr =>
  def DLp: Boolean
  def seqprogp: Boolean
}
