/*
 * Goal for a well-founded predicate; its sequent is built by GenerateConditions.noethind_axiom
 * with an empty list, and it prints as the operation.
 */
package kiv.lemmabase

import kiv.expr.Op
import kiv.module.GenerateConditions
import kiv.proof.Seq

case class Noethgoal(override val goalnoeth: Op) extends Lemmagoal {
  override def noethgoalp = true
  def goal_to_seq: Seq = GenerateConditions.noethind_axiom(goalnoeth, Nil)
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = goalnoeth.prep(container, pos, pe)
}
