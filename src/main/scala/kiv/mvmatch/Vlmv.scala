package kiv.mvmatch

import kiv.signature.MVentry

/** Meta variable for variable lists. */
@SerialVersionUID(123L)
case class Vlmv(vlmvsym: Symbol) extends PatVl with MVentry {
  def entrysym: Symbol = vlmvsym
}
