package kiv.prog

import kiv.expr.{Expr, ExceptionSpecification}

/**
 * An invariant that is assumed (not proved), with its exception formulas and an optional
 * well-founded bound.
 */
case class AssumeInvariantAssertion(scope: AssertionScope, invariant: Expr, exceptions: List[ExceptionSpecification],
                                    optwfbound: Option[Expr]) extends Assertion
