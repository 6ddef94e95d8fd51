/*
 * Deadlock freedom with predicate pred as a termination criterion; morphisms rename pred.
 */
package kiv.spec

import kiv.expr.Expr

case class DeadlockFreedom(pred: Expr) extends TerminationCriterion {
  override def apply_morphism(morphism: Morphism): TerminationCriterion = DeadlockFreedom(pred.apply_morphism(morphism))
}
