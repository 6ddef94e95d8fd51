package kiv.automaton

import kiv.expr.Expr

/** A global step of the operation name with its action. */
case class RefinementStepDataGlobal(name: String, action: Expr) extends RefinementStepData
