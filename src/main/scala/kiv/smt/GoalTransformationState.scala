package kiv.smt

import kiv.expr.{Op, TyCo}
import kiv.lemmabase.Lemmainfo0
import kiv.proof.Seq

/** A goal on its way to the solver: the sequent, the operations and sorts it needs, and extra axioms. */
case class GoalTransformationState(goal: Seq, ops: Set[Op], axioms: List[Lemmainfo0], sorts: scala.collection.Set[TyCo])
