package kiv.mvmatch

import kiv.signature.MVentry

/** Meta variable for parallel assignments. */
@SerialVersionUID(123L)
case class Parasgmv(parasgmvsym: Symbol) extends PatProg with MVentry {
  def typ: kiv.expr.Type = throw kiv.util.Typeerror(List("Parasgmv.typ undefined"))
  override def parasgmvp: Boolean = true
  def entrysym: Symbol = parasgmvsym
  /** The key of the parallel assignments it matches (see RewriteFctPExpr.rw_hash_string). */
  override def rw_hash_string_patpexpr: kiv.util.Hashval = kiv.util.Hashval("parasg")
}
