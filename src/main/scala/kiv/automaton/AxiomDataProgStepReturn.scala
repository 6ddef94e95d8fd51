package kiv.automaton

import kiv.expr.Expr

/** The return step from label to the return label nextLabel, with the post-condition of the edge. */
case class AxiomDataProgStepReturn(label: String, nextLabel: String, action: Expr, post: Expr) extends AxiomData
