/*
 * A generation goal of a proof: its sequent is the induction axiom generated from the Gen, and it
 * prints as the Gen.
 */
package kiv.lemmabase

import kiv.module.GenerateConditions
import kiv.proof.Seq
import kiv.spec.Gen

case class Gengoal(override val goalgen: Gen) extends Lemmagoal {
  override def gengoalp = true
  def goal_to_seq: Seq = GenerateConditions.generate_induction_axiom(goalgen, Nil)
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = goalgen.prep(container, pos, pe)
}
