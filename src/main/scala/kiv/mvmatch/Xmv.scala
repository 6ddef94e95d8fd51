package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.MVentry

/** Meta variable for variables of type typ; the flags say whether it matches flexible (and
 * rigid) variables. */
@SerialVersionUID(123L)
case class Xmv(xmvsym: Symbol, typ: Type, matchflexiblep: Boolean, matchrigidp: Boolean)
  extends PatExpr with MVentry {
  def entrysym: Symbol = xmvsym
  override def xmvp: Boolean = true
}
