package kiv.mvmatch

import kiv.signature.MVentry

/** Meta variable for lists of exception handlers. */
@SerialVersionUID(123L)
case class Ehlmv(ehlmvsym: Symbol) extends PatEhl with MVentry {
  def entrysym: Symbol = ehlmvsym
}
