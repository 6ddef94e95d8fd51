package kiv.instantiation

import kiv.expr.Expr

/**
 * A result of the search for substitutions: the formulas not matched yet with their sizes, the
 * substitution found so far, and two flags of the search.
 */
case class Substres(notmatchedfmas: List[(Expr, Int)], substreslist: Substlist, newp: Boolean, quantp: Boolean)
