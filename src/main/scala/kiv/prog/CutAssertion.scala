package kiv.prog

import kiv.expr.Expr

/**
 * The formula holds here; it is used as a cut.
 */
case class CutAssertion(scope: AssertionScope, override val cutfma: Expr) extends AnyCutAssertion {
  def AnyCutAssertion(sscope: AssertionScope, scutfma: Expr): AnyCutAssertion =
    if ((sscope eq scope) && (scutfma eq cutfma)) this else CutAssertion(sscope, scutfma)
}
