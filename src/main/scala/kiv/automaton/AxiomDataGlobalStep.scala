package kiv.automaton

import kiv.expr.{Expr, Xov}
import kiv.prog.Prog

/** A global step given by a call, expressed by a diamond. */
case class AxiomDataGlobalStep(action: Expr, call: Prog, precondition: Expr, inoutVars: List[Xov]) extends AxiomData
