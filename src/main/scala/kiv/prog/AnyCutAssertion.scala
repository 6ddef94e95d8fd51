package kiv.prog

import kiv.expr.Expr

/**
 * Assertions of a formula cutfma at a point of the program (cut, generalising cut, establish,
 * assume, weak assume).
 */
abstract class AnyCutAssertion extends Assertion {
  override def anycutassertp: Boolean = true
  /** The same kind of assertion with another scope and formula. */
  def AnyCutAssertion(sscope: AssertionScope, scutfma: Expr): AnyCutAssertion
}
