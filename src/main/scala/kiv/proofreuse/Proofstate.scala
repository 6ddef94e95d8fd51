package kiv.proofreuse

import kiv.expr.Expr
import kiv.proof.Seq

/**
 * Backtracing of a counter example needs a proof (proofp) or a new counter example for the
 * sequent, at the node; nodeinfolist holds the nodes still to backtrace.
 */
case class Proofstate(override val proofstatesequence: Seq, override val proofstatecondition: List[List[Expr]],
                      override val proofstateproofp: Boolean, override val proofstatenodeinfo: Nodeinfo,
                      override val proofstatenodeinfolist: List[Nodeinfo]) extends Backtracestate {
  override def proofstatep = true
}
