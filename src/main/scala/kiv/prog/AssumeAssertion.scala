/*
 * This cut assertion assumes its formula at its point. Rebuilding returns this when the scope and
 * formula are the same objects.
 */
package kiv.prog

import kiv.expr.Expr

/**
 * The formula is assumed here.
 */
case class AssumeAssertion(scope: AssertionScope, override val cutfma: Expr) extends AnyCutAssertion {
  override def assumeassertp: Boolean = true
  def AnyCutAssertion(sscope: AssertionScope, scutfma: Expr): AnyCutAssertion =
    if ((sscope eq scope) && (scutfma eq cutfma)) this else AssumeAssertion(sscope, scutfma)
}
