package kiv.mvmatch

import kiv.signature.MVentry

/** Meta variable for lists of exception specifications. */
@SerialVersionUID(123L)
case class Eslmv(eslmvsym: Symbol) extends PatEsl with MVentry {
  def entrysym: Symbol = eslmvsym
}
