package kiv.automaton

import kiv.expr.{Expr, Xov}
import kiv.prog.{Proc, Prog}

/** A deterministic atomic step whose program is simple enough for the step functions. */
case class AxiomDataAtomicStepSimple(label: String, nextLabel: String, action: Expr, inoutvars: List[Xov],
                                     simplifiedProg: Prog, preElem: Expr, declproc: Proc) extends AxiomData
