package kiv.mvmatch

import kiv.signature.MVentry

/** Meta variable for lists of variable declarations. */
@SerialVersionUID(123L)
case class Vdlmv(vdlmvsym: Symbol) extends PatVdl with MVentry {
  def entrysym: Symbol = vdlmvsym
}
