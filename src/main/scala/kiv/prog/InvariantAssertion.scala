package kiv.prog

import kiv.expr.{Expr, ExceptionSpecification}

/**
 * An invariant (of a loop or recursion) with its exception formulas and an optional
 * well-founded bound.
 */
case class InvariantAssertion(scope: AssertionScope, invariant: Expr, exceptions: List[ExceptionSpecification],
                              optwfbound: Option[Expr]) extends Assertion
