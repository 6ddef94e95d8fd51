package kiv.proofreuse

import kiv.expr.Expr

/** Backtracing of a counter example stopped at the node: the condition is disproved there. */
case class Abortstate(override val abortstatecondition: List[List[Expr]], override val abortstatenodeinfo: Nodeinfo,
                      override val abortstatenodeinfolist: List[Nodeinfo]) extends Backtracestate {
  override def abortstatep = true
}
