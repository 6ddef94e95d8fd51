package kiv.expr

import kiv.signature.GlobalSig

/** Temporal formulas with one argument: the LTL operators (UnaryLTLFma) and the path
 * quantifiers (CTLFma). */
abstract class UnaryTLFma extends Expr {
  def fma: Expr
  /** Name of the operator, e.g. "alw". */
  def tlopname: String
  override def typ: Type = GlobalSig.bool_type
  /** The same operator applied to another formula. */
  def UnaryTLFma(fma: Expr): Expr
}

object UnaryTLFma {
  def unapply(u: UnaryTLFma): Some[(String, Expr)] = Some((u.tlopname, u.fma))
}
