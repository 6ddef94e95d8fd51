package kiv.expr

import kiv.signature.GlobalSig

/** Temporal formulas with two arguments: Until, Unless, Sustains and Tlprefix. */
abstract class BinaryTLFma extends Expr {
  def fma1: Expr
  def fma2: Expr
  /** Name of the operator, e.g. "until". */
  def tlopname: String
  override def typ: Type = GlobalSig.bool_type
  /** The same operator applied to other formulas. */
  def BinaryTLFma(fma1: Expr, fma2: Expr): Expr
}

object BinaryTLFma {
  def unapply(b: BinaryTLFma): Some[(String, Expr, Expr)] = Some((b.tlopname, b.fma1, b.fma2))
}
