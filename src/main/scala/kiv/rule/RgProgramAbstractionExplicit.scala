package kiv.rule

import kiv.expr.Expr

/** Abstraction by explicit precondition, rely, guarantee, invariant, run and postcondition formulas. */
case class RgProgramAbstractionExplicit(pre: Expr, rely: Expr, guar: Expr, inv: Expr, run: Expr, post: Expr) extends RgProgramAbstraction
