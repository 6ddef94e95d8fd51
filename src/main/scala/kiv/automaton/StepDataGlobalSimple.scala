package kiv.automaton

import kiv.expr.{Expr, Xov}
import kiv.prog.{Proc, Prog}

/** A simple global step; the precondition is applied to the global state. */
case class StepDataGlobalSimple(precondition: Expr => Expr, gsUpdate: Expr, declproc: Proc, optimizedProg: Prog,
                                inoutVars: List[Xov]) extends StepData
