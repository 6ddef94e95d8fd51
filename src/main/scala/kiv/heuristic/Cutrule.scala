package kiv.heuristic

import kiv.expr.Expr
import kiv.util.KivType

/**
 * A cut rule generated from a cut axiom: when a term of the sequent matches the condition
 * expression, the formula to cut is instantiated with the match.
 */
case class Cutrule(cutcondexpr: Expr, tocutfma: Expr) extends KivType
