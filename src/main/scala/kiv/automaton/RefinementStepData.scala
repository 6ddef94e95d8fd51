package kiv.automaton

import kiv.expr.Expr

/** The data of one step of an automaton refinement, from which TheoremGeneratorRefinement builds
  * the refinement step proof obligations. */
abstract class RefinementStepData {
  val action: Expr
}
