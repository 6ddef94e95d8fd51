package kiv.expr

import kiv.signature.GlobalSig

/** The quantifiers All and Ex. */
abstract class Quantifier extends Binder {
  def fma: Expr
  def body: Expr = fma
  override def typ: Type = GlobalSig.bool_type
  def Binder(vl: List[Xov], body: Expr): Expr = Quantifier(vl, body)
  /** The same quantifier over other variables and another body, dropping it for an empty list. */
  def Quantifier(vl: List[Xov], fma: Expr): Expr
  /** The same quantifier, built without further checks. */
  def Quantifier_noeqcheck(vl: List[Xov], fma: Expr): Expr
}

object Quantifier {
  def unapply(q: Quantifier): Some[(String, List[Xov], Expr)] = Some((q.bindername, q.vl, q.fma))
}
