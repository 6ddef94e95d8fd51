package kiv.automaton

import kiv.expr.{Expr, Xov}
import kiv.prog.{Proc, Prog}

/** A deterministic atomic step that can't be simplified to step functions. */
case class AxiomDataAtomicStepDeterm(label: String, nextLabel: String, action: Expr, atomicDiaProg: Prog,
                                     preElem: Expr, outvars: List[Xov], declproc: Proc) extends AxiomData
