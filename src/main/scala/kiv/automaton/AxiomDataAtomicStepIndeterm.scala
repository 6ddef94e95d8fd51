package kiv.automaton

import kiv.expr.{Expr, Xov}
import kiv.prog.Prog

/** A non-deterministic atomic step, expressed by a diamond over the call. */
case class AxiomDataAtomicStepIndeterm(label: String, nextLabel: String, action: Expr, call: Prog,
                                       precondition: Expr, outparams: List[Xov]) extends AxiomData
