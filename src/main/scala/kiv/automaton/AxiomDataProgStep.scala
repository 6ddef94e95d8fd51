package kiv.automaton

import kiv.expr.{Expr, PExpr}

/** A program step from label to nextLabel with its action; absAct says the action is abstract. */
case class AxiomDataProgStep(label: String, nextLabel: String, action: Expr, alpha: PExpr, absAct: Boolean)
  extends AxiomData
