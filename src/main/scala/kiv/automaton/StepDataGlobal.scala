package kiv.automaton

import kiv.expr.Expr
import kiv.prog.{Proc, Prog}

/** A general global step, run by callProg; pcfModified says the program assigns pcf. */
case class StepDataGlobal(precondition: Expr => Expr, callProg: Prog, declproc: Proc, pcfModified: Boolean)
  extends StepData
