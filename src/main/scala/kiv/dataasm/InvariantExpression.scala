package kiv.dataasm

import kiv.expr.{Expr, Xov}
import kiv.util.KivType

/**
 * A state expression whose value no step changes; quantified are its free variables that are
 * not state variables.
 */
case class InvariantExpression(expr: Expr, quantified: List[Xov]) extends KivType
