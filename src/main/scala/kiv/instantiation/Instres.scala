package kiv.instantiation

import kiv.expr.Expr

/**
 * A result of the search for instances: the formulas not matched yet with their sizes, the
 * instantiation found so far, and two flags of the search.
 */
case class Instres(notmatchedfmas: List[(Expr, Int)], instreslist: Instlist, newp: Boolean, quantp: Boolean)
