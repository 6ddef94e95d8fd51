/*
 * An assertion whose formula is established, and which is rebuilt only when a part changes.
 */
package kiv.prog

import kiv.expr.Expr

/**
 * The formula is established here.
 */
case class EstablishAssertion(scope: AssertionScope, override val cutfma: Expr) extends AnyCutAssertion {
  override def establishassertp: Boolean = true
  /**
   * Builds a new node only if scope or formula is a different object.
   */
  def AnyCutAssertion(sscope: AssertionScope, scutfma: Expr): AnyCutAssertion =
    if ((sscope eq scope) && (scutfma eq cutfma)) this else EstablishAssertion(sscope, scutfma)
}
