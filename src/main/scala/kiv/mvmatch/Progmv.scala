package kiv.mvmatch

import kiv.signature.MVentry

/** Meta variable for programs. */
@SerialVersionUID(123L)
case class Progmv(progmvsym: Symbol) extends PatProg with MVentry {
  def typ: kiv.expr.Type = throw kiv.util.Typeerror(List("Progmv.typ undefined"))
  def entrysym: Symbol = progmvsym
  override def progmvp: Boolean = true
  /** A program meta variable matches programs of any kind, so it gives no key. */
  override def rw_hash_string_patpexpr: kiv.util.Hashval = kiv.util.Basicfuns.fail
}
