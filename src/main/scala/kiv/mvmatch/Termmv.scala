package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.MVentry

/** Meta variable for terms of type typ; the flags say whether it matches flexible (and rigid)
 * terms. */
@SerialVersionUID(123L)
case class Termmv(termmvsym: Symbol, typ: Type, matchflexiblep: Boolean, matchrigidp: Boolean)
  extends PatExpr with MVentry {
  def entrysym: Symbol = termmvsym
}
