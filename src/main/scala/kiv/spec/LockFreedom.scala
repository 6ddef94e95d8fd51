package kiv.spec

import kiv.expr.Expr

/** Lock freedom, with the predicate that says which state stays unchanged. */
case class LockFreedom(unchangedpred: Expr) extends TerminationCriterion {
  override def lockFreep: Boolean = true
  override def apply_morphism(morphism: Morphism): TerminationCriterion = LockFreedom(unchangedpred.apply_morphism(morphism))
}
