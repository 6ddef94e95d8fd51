package kiv.automaton

import kiv.expr.Expr

/** A step from label to nextLabel with its action; indeterm says the step is not deterministic. */
case class RefinementStepDataLabel(label: String, action: Expr, nextLabel: String, indeterm: Boolean)
  extends RefinementStepData
