package kiv.automaton

import kiv.expr.{Expr, Xov}

/** A global step given by an update of the global state. */
case class AxiomDataGlobalStepSimple(action: Expr, gsUpdate: Expr, precondition: Expr, inoutVars: List[Xov])
  extends AxiomData
