/*
 * A declaration goal of a proof: its sequent is the declaration axiom generated from the
 * precondition and the procedure declaration, and it prints as the declaration alone.
 */
package kiv.lemmabase

import kiv.expr.Expr
import kiv.module.GenerateConditions
import kiv.prog.Procdecl
import kiv.proof.Seq

case class Declarationgoal(override val goalpre: Expr, override val goaldecl: Procdecl) extends Lemmagoal {
  override def declgoalp = true
  def goal_to_seq: Seq = GenerateConditions.generate_decl_axiom(goalpre, goaldecl, Nil)
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = goaldecl.prep(container, pos, pe)
}
