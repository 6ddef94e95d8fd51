package kiv.lemmabase

import kiv.expr.Op

/**
 * Heuristic info of a specification: its well-founded (less) predicates, its size functions, a
 * slot that is kept empty, and the operations that heuristics should not use.
 */
case class Specheuinfo(override val lessprds: List[Op], override val sizeslot: List[Op],
                       emptyslot: List[Op], override val donotuse: List[Op]) extends Extralemmabase {
  override def specheuinfop = true
}
