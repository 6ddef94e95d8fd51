package kiv.prog

import kiv.expr.Expr

/**
 * A well-founded bound (of a loop or recursion) that decreases.
 */
case class WfAssertion(scope: AssertionScope, wfbound: Expr) extends Assertion
