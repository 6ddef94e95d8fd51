package kiv.prog

import kiv.expr.Expr

/**
 * A bound of structural induction.
 */
case class StructAssertion(scope: AssertionScope, structbound: Expr) extends Assertion
