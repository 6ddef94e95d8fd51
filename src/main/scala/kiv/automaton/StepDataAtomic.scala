package kiv.automaton

import kiv.expr.Expr
import kiv.prog.{Proc, Prog}

/** An atomic step; the precondition is applied to the global and the local state. */
case class StepDataAtomic(label: String, nextLabel: String, precondition: (Expr, Expr) => Expr, callProg: Prog,
                          declproc: Proc) extends StepData
