package kiv.dataasm.reductions

import kiv.expr.Expr
import kiv.prog.{Annotated, GenCutAssertion, Prog, UniversalScope}

object Assert {
  /** The program that only asserts fma, as a cut that holds in every proof. */
  def mkgencutassertprog(fma: Expr): Prog = Annotated(None, None, List(GenCutAssertion(UniversalScope, fma)), None)
}
