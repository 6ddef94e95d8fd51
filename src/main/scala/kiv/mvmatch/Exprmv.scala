package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.MVentry

/** Meta variable for arbitrary expressions of type typ. */
@SerialVersionUID(123L)
case class Exprmv(exprmvsym: Symbol, typ: Type) extends PatExpr with MVentry {
  def entrysym: Symbol = exprmvsym
}
