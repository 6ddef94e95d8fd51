package kiv.expr

import kiv.prog.Prog

/** Variables of programs; the implementation is the one of VarsPExpr. */
trait VarsProg { self: Prog =>
  def vrs(vars: List[Xov]): List[Xov]
}
