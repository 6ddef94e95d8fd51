package kiv.prog

import kiv.expr._
import kiv.util.Primitive.adjoin_eq

trait AllvarsVdecl { self: Vdecl =>

  /**
   * The declared variable is added first, then the variables of the initial value.
   */
  def allvrs(vars: List[Xov]): List[Xov] = {
    val vars1 = adjoin_eq(vari, vars)
    if (vardeclp) term.allvrs(vars1) else vars1
  }
}
