package kiv.mvmatch

import kiv.signature.MVentry

/** Meta variable for operations (exceptions). */
@SerialVersionUID(123L)
case class Opmv(opmvsym: Symbol) extends PatOp with MVentry {
  def entrysym: Symbol = opmvsym
}
