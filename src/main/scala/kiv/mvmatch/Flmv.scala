package kiv.mvmatch

import kiv.signature.MVentry

/** Meta variable for formula lists. */
@SerialVersionUID(123L)
case class Flmv(flmvsym: Symbol) extends Pat[List[kiv.expr.Expr]] with MVentry {
  def entrysym: Symbol = flmvsym
}
