package kiv.proofreuse

import kiv.expr.Expr

/** Backtracing of a counter example went through: the conditions collected. */
case class Readystate(override val readystatecondition: List[List[Expr]]) extends Backtracestate {
  override def readystatep = true
}
