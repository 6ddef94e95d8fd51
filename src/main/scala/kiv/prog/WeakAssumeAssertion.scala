package kiv.prog

import kiv.expr.Expr

/**
 * The formula is assumed here if it can be.
 */
case class WeakAssumeAssertion(scope: AssertionScope, override val cutfma: Expr) extends AnyCutAssertion {
  override def assumeassertp: Boolean = true
  def AnyCutAssertion(sscope: AssertionScope, scutfma: Expr): AnyCutAssertion =
    if ((sscope eq scope) && (scutfma eq cutfma)) this else WeakAssumeAssertion(sscope, scutfma)
}
