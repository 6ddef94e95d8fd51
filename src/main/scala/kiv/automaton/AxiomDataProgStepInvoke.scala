package kiv.automaton

import kiv.expr.{Expr, Xov}
import kiv.prog.Proc

/** The invoke step of an operation: its input variables, their fresh copies and the disjunct of
  * the pre axiom of the external label. */
case class AxiomDataProgStepInvoke(label: String, nextLabel: String, action: Expr, inputVars: List[Xov],
                                   inputVars0: List[Xov], preElem: Expr, declproc: Proc) extends AxiomData
